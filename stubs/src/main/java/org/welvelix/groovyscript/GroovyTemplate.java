// Stand-in for the platform's Groovy template: compiles a text once with Groovy's GStringTemplateEngine and renders it with a binding.
package org.welvelix.groovyscript;

import java.io.IOException;
import java.util.Map;

import groovy.text.GStringTemplateEngine;
import groovy.text.Template;

public class GroovyTemplate {

  private final String   id;

  private final String   name;

  private final Template template;

  /**
   * @throws IllegalArgumentException when the text does not parse as a template
   */
  public GroovyTemplate(String id, String name, String text) {
    this.id = id;
    this.name = name;
    try {
      this.template = new GStringTemplateEngine(GroovyTemplate.class.getClassLoader()).createTemplate(text);
    } catch (IOException | ClassNotFoundException e) {
      throw new IllegalArgumentException("Template " + name + " does not parse", e);
    }
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * Renders the template; a variable that the binding lacks fails the rendering.
   */
  public String render(Map<String, Object> binding) {
    return template.make(binding).toString();
  }
}
