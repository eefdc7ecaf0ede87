package org.welvelix.agenda.example;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import jakarta.servlet.http.HttpServletRequest;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.ActionURL;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import org.welvelix.agenda.portlet.AgendaTimelinePortlet;

/**
 * The portal's part for the Agenda Timeline portlet, and no more: one portlet, created and
 * initialised at start, and the preferences of each of its instances kept in memory by instance
 * name. A page showing an instance answers the attributes the portlet sets for its view; an editor
 * saves its settings through the portlet's action. The request and response objects answer only
 * the members that the portlet and its base classes call.
 */
@RestController
@RequestMapping("/portal/timeline/{name}")
public class AgendaTimelinePortalHost {

  private final AgendaTimelinePortlet            portlet     = new AgendaTimelinePortlet();

  private final Map<String, Map<String, String>> preferences = new ConcurrentHashMap<>();

  public AgendaTimelinePortalHost() throws PortletException {
    portlet.init(portletObject(PortletConfig.class, Map.of()));
  }

  @GetMapping
  public Map<String, Object> render(@PathVariable("name") String name, HttpServletRequest request) throws Exception {
    Map<String, Object> attributes = new LinkedHashMap<>();
    Locale locale = request.getHeader("Accept-Language") == null ? Locale.ENGLISH : request.getLocale();
    ActionURL actionUrl = portletObject(ActionURL.class, Map.of("toString", arguments -> "/portal/timeline/" + name));
    portlet.doView(portletObject(RenderRequest.class,
                                 Map.of("getPreferences",
                                        arguments -> preferencesOf(name),
                                        "getLocale",
                                        arguments -> locale,
                                        "setAttribute",
                                        arguments -> attributes.put((String) arguments[0], arguments[1]))),
                   portletObject(RenderResponse.class, Map.of("createActionURL", arguments -> actionUrl)));
    return attributes;
  }

  @PostMapping
  public ResponseEntity<String> save(@PathVariable("name") String name, HttpServletRequest request) throws Exception {
    try {
      portlet.processAction(portletObject(ActionRequest.class,
                                          Map.of("getPreferences",
                                                 arguments -> preferencesOf(name),
                                                 "getParameter",
                                                 arguments -> request.getParameter((String) arguments[0]))),
                            portletObject(ActionResponse.class, Map.of("setPortletMode", arguments -> null)));
      return ResponseEntity.noContent().build();
    } catch (PortletException e) {
      return ResponseEntity.badRequest().body(e.getMessage());
    }
  }

  /**
   * @return the preferences of the instance, whose {@code name} is the instance name; a value set is
   *         kept at once, so storing keeps nothing more
   */
  private PortletPreferences preferencesOf(String name) {
    Map<String, String> values = preferences.computeIfAbsent(name, instance -> new HashMap<>(Map.of("name", instance)));
    return portletObject(PortletPreferences.class,
                         Map.of("getValue",
                                arguments -> values.getOrDefault(arguments[0], (String) arguments[1]),
                                "setValue",
                                arguments -> values.put((String) arguments[0], (String) arguments[1]),
                                "store",
                                arguments -> null));
  }

  /**
   * @return an object of the portlet API answering each member named by its handler, given the
   *         call's arguments; any other member is unsupported
   */
  private static <T> T portletObject(Class<T> type, Map<String, Function<Object[], Object>> members) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, arguments) -> {
      Function<Object[], Object> member = members.get(method.getName());
      if (member == null) {
        throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is the portal's, not served here");
      }
      return member.apply(arguments);
    }));
  }
}
