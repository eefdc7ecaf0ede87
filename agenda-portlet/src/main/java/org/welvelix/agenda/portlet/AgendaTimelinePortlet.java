/*
 * Serves an agenda timeline portlet whose view receives a translated header title and JSON
 * settings escaped for inline scripts, and whose action stores new settings after an edit check.
 * Settings take the same path on read and on write: normalizeSettings parses them as a JSON map,
 * keeps each known key only when its value passes its rule, and serializes the result again.
 * processAction writes the result to the "settings" preference and returns to view mode. The
 * translation service is looked up on first use and cached in a field.
 */
package org.welvelix.agenda.portlet;

import io.meeds.social.portlet.CMSPortlet;
import io.meeds.social.translation.service.TranslationService;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;

import tools.jackson.core.json.JsonReadFeature;
import tools.jackson.databind.json.JsonMapper;

public class AgendaTimelinePortlet extends CMSPortlet {

  /**
   * Key used both as the action request parameter and as the stored preference holding the
   * settings JSON.
   */
  static final String SETTINGS_PREFERENCE  = "settings";

  /**
   * Request attribute names under which setViewRequestAttributes exposes script-ready JSON values.
   */
  static final String TIMELINE_SETTINGS    = "timelineSettings";

  static final String TIMELINE_SETTING_NAME = "timelineSettingName";

  static final String TIMELINE_SAVE_URL     = "timelineSaveSettingsUrl";

  private static final Log   LOG                  = ExoLogger.getLogger(AgendaTimelinePortlet.class);

  private static final String OBJECT_TYPE         = "agendaTimeline";

  private static final String HEADER_FIELD_NAME   = "headerTitle";

  private static final String EMPTY_SETTINGS      = "{}";

  /**
   * Keys kept only when the parsed value is a JSON boolean, so a string "true" is dropped.
   */
  private static final Set<String> BOOLEAN_SETTINGS = Set.of("customHeader",
                                                             "displaySeeMore",
                                                             "displayPending",
                                                             "displayAddEvent");

  /**
   * Accepted values per key; an empty string is a valid choice for agendaSource and agendaFilter
   * but not for displayMode.
   */
  private static final Map<String, Set<String>> ENUM_SETTINGS = Map.of("agendaSource",
                                                                       Set.of("", "allUsersSpaces", "selectedSpaces"),
                                                                       "agendaFilter",
                                                                       Set.of("", "allEvents", "acceptedEvents"),
                                                                       "displayMode",
                                                                       Set.of("dynamic", "list"));

  private static final Set<String> ALLOWED_URL_SCHEMES = Set.of("http", "https", "mailto", "tel");

  private static final Pattern URL_SCHEME_PATTERN = Pattern.compile("^([a-z][a-z0-9+.-]*):");

  /**
   * Whitespace and control characters are removed before the scheme check, so "java script:x" is
   * compared as "javascript:x".
   */
  private static final Pattern URL_IGNORED_CHARS = Pattern.compile("[\\s\\p{Cntrl}]");

  /**
   * One to three digits only, so "-5" and "1000" fail here while "250" passes and is then rejected
   * by MAX_ITEMS_NUMBER.
   */
  private static final Pattern ITEMS_NUMBER_PATTERN = Pattern.compile("\\d{1,3}");

  private static final int MAX_ITEMS_NUMBER       = 100;

  /**
   * Single-quoted input is accepted when reading, but written output is standard double-quoted
   * JSON.
   */
  private static final JsonMapper  JSON_MAPPER    = JsonMapper.builder()
                                      .enable(JsonReadFeature.ALLOW_SINGLE_QUOTES)
                                      .build();

  private TranslationService translationService;

  @Override
  public void init(PortletConfig config) throws PortletException {
    super.init(config);

    contentType = OBJECT_TYPE;
  }

  @Override
  public void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
    String name = request.getPreferences().getValue("name", null);

    // The label is looked up by object type, instance name, header field and request locale.
    String headerTitle = getTranslationService().getTranslationLabelOrDefault(OBJECT_TYPE,
                                                                             name,
                                                                             HEADER_FIELD_NAME,
                                                                             request.getLocale());

    if (headerTitle != null) {
      request.setAttribute(HEADER_FIELD_NAME, headerTitle);
    }

    super.doView(request, response);
  }

  public void processAction(ActionRequest request,
                            ActionResponse response) throws IOException, PortletException {
    PortletPreferences preferences = request.getPreferences();
    // Editing is refused when the instance has no name or canEdit rejects the current identity.
    if (!canEditCurrentInstance(preferences)) {
      throw new PortletException("Current user is not authorized to edit this Agenda Timeline instance");
    }

    // Null means blank input, input that is not a JSON object, or a serialization failure; an
    // object holding only unknown keys becomes "{}" and is stored.
    String settings = normalizeSettings(request.getParameter(SETTINGS_PREFERENCE));
    if (settings == null) {
      throw new PortletException("Agenda Timeline settings must be a JSON object");
    }

    preferences.setValue(SETTINGS_PREFERENCE, settings);
    preferences.store();
    response.setPortletMode(PortletMode.VIEW);
  }

  protected void setViewRequestAttributes(String name,
                                          RenderRequest request,
                                          RenderResponse response) {
    // Stored settings are normalized again on each render, and an unreadable stored value falls
    // back to "{}".
    String settings = normalizeSettings(request.getPreferences().getValue(SETTINGS_PREFERENCE, null));
    request.setAttribute(TIMELINE_SETTINGS, toScriptValue(settings == null ? EMPTY_SETTINGS : settings));
    // The instance name is written as a JSON string literal, or as null when it is null.
    request.setAttribute(TIMELINE_SETTING_NAME, toScriptValue(JSON_MAPPER.writeValueAsString(name)));
    request.setAttribute(TIMELINE_SAVE_URL,
                         toScriptValue(JSON_MAPPER.writeValueAsString(response.createActionURL().toString())));
  }

  public TranslationService getTranslationService() {
    if (translationService == null) {
      translationService = ExoContainerContext.getService(TranslationService.class);
    }
    return translationService;
  }

  static String normalizeSettings(String settings) {
    if (StringUtils.isBlank(settings)) {
      return null;
    }

    Map<?, ?> values;
    try {
      // Reading as Map.class makes a JSON array or scalar throw, which is logged at debug level
      // and yields null.
      values = JSON_MAPPER.readValue(settings, Map.class);
    } catch (Exception e) {
      LOG.debug("Agenda Timeline settings aren't a JSON object", e);
      return null;
    }
    if (values == null) {
      return null;
    }

    Map<String, Object> normalizedValues = new LinkedHashMap<>();
    // LinkedHashMap keeps the input key order; any key whose normalized value is null is left out.
    values.forEach((key, value) -> {
      Object normalizedValue = normalizeValue(String.valueOf(key), value);
      if (normalizedValue != null) {
        normalizedValues.put(String.valueOf(key), normalizedValue);
      }
    });

    try {
      return JSON_MAPPER.writeValueAsString(normalizedValues);
    } catch (Exception e) {
      LOG.warn("Unable to serialize Agenda Timeline settings", e);
      return null;
    }
  }

  // Escapes characters that could break out of an inline script block
  static String toScriptValue(String json) {
    return json.replace("<", "\\u003c")
               .replace(">", "\\u003e")
               .replace("&", "\\u0026")
               .replace("\u2028", "\\u2028")
               .replace("\u2029", "\\u2029");
  }

  /**
   * Returns null for every key that is not listed here, so unknown settings never reach storage.
   */
  private static Object normalizeValue(String key, Object value) {
    if (BOOLEAN_SETTINGS.contains(key)) {
      return value instanceof Boolean ? value : null;
    }
    if (ENUM_SETTINGS.containsKey(key)) {
      return value instanceof String && ENUM_SETTINGS.get(key).contains(value) ? value : null;
    }
    if ("seeMoreUrl".equals(key)) {
      // A disallowed scheme yields "" rather than null, so the key is kept with an empty value.
      return value instanceof String url ? normalizeUrl(url) : null;
    }
    if ("itemsNumber".equals(key)) {
      return normalizeItemsNumber(value);
    }
    if ("selectedSpaces".equals(key)) {
      // Only object entries of the list are kept; an empty list stays as an empty list.
      return value instanceof List<?> spaces ? spaces.stream().filter(Map.class::isInstance).toList() : null;
    }
    return null;
  }

  // Empties URLs whose scheme isn't allowed, ignoring whitespace and control characters
  private static String normalizeUrl(String url) {
    String comparedUrl = URL_IGNORED_CHARS.matcher(url).replaceAll("").toLowerCase(Locale.ENGLISH);
    Matcher matcher = URL_SCHEME_PATTERN.matcher(comparedUrl);
    // A URL with no scheme, such as "/portal/page", is kept, and an allowed URL is returned
    // unchanged rather than as its stripped lowercase copy.
    return !matcher.find() || ALLOWED_URL_SCHEMES.contains(matcher.group(1)) ? url : "";
  }

  private static Integer normalizeItemsNumber(Object value) {
    Integer itemsNumber = null;
    if (value instanceof Integer number) {
      itemsNumber = number;
    } else if (value instanceof String text && ITEMS_NUMBER_PATTERN.matcher(text).matches()) {
      itemsNumber = Integer.valueOf(text);
    }
    // Accepts 0 through 100; for example 150 or a JSON number like 10.5 gives null, so the key is
    // dropped.
    return itemsNumber == null || itemsNumber < 0 || itemsNumber > MAX_ITEMS_NUMBER ? null : itemsNumber;
  }

  private boolean canEditCurrentInstance(PortletPreferences preferences) {
    String name = preferences.getValue("name", null);
    // The identity is null when the thread has no conversation state.
    return StringUtils.isNotBlank(name) && canEdit(name, getCurrentIdentity());
  }

  private Identity getCurrentIdentity() {
    return ConversationState.getCurrent() == null ? null : ConversationState.getCurrent()
                                                                           .getIdentity();
  }

}
