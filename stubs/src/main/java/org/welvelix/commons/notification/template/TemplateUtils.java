// Stand-in for the platform's template helpers: renders a template context's template with its values.
package org.welvelix.commons.notification.template;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.groovyscript.GroovyTemplate;

public class TemplateUtils {

  private static final Map<String, GroovyTemplate> TEMPLATES = new ConcurrentHashMap<>();

  private TemplateUtils() {
  }

  /**
   * Renders the context's template, bound to the context's values, to {@code _ctx} (labels and escaping) and to
   * {@code _templateContext} (the context itself).
   *
   * @throws IllegalStateException when the context names no template, or it can't be read
   */
  public static String processGroovy(TemplateContext templateContext) {
    String path = templateContext.getTemplatePath();
    if (path == null) {
      throw new IllegalStateException("The template context names no template");
    }
    GroovyTemplate template = TEMPLATES.computeIfAbsent(path, p -> new GroovyTemplate(p, p, read(p)));
    Map<String, Object> binding = new HashMap<>(templateContext);
    binding.put("_ctx", templateContext);
    binding.put("_templateContext", templateContext);
    return template.render(binding);
  }

  private static String read(String path) {
    try (InputStream resource = TemplateUtils.class.getClassLoader().getResourceAsStream(path)) {
      if (resource != null) {
        return new String(resource.readAllBytes(), StandardCharsets.UTF_8);
      }
      return Files.readString(Path.of(path), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new IllegalStateException("The template " + path + " can't be read", e);
    }
  }
}
