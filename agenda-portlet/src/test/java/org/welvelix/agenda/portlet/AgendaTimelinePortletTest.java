/*
 * Tests for AgendaTimelinePortlet that drive it through mocked portlet requests. The edit action
 * is expected to store cleaned settings only for an editor. The view is expected to hand the
 * settings, the setting name, the save URL and the title to the page as JSON text. The static
 * helpers normalizeSettings and toScriptValue are checked directly. Every mocked request returns
 * the same preferences field, so a verify on it shows what the portlet wrote. The signed-in
 * identity lives in the thread-wide ConversationState, which signIn sets and signOut clears after
 * each test.
 */
package org.welvelix.agenda.portlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.meeds.social.translation.service.TranslationService;

import java.util.List;
import java.util.Locale;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.ActionURL;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.welvelix.container.PortalContainer;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;

class AgendaTimelinePortletTest {

  /**
   * JUnit Jupiter builds a new test instance for each test method by default, so every test gets a
   * fresh mock and verify counts never carry over from another test.
   */
  private final PortletPreferences preferences = mock(PortletPreferences.class);

  @AfterEach
  void signOut() {
    // Without this reset, the group set by one test would leave the next test on the same thread
    // already signed in.
    ConversationState.setCurrent(null);
  }

  @Test
  void editorSavesNormalizedSettings() throws Exception {
    // The test expects a member of this group to count as an editor; a space group alone is
    // refused in the next test.
    signIn("/platform/administrators");
    ActionResponse response = mock(ActionResponse.class);

    // The input uses single quotes, an unknown key and a number written as a string. The expected
    // stored value shows how each is handled: the text still parses, "unknown" is dropped, and
    // "10" is stored as the number 10.
    portlet().processAction(action("timeline", "{'displayMode':'list','unknown':1,'itemsNumber':'10'}"), response);

    verify(preferences).setValue("settings", "{\"displayMode\":\"list\",\"itemsNumber\":10}");
    verify(preferences).store();
    // After a successful save, the test expects the portlet to switch back to view mode.
    verify(response).setPortletMode(PortletMode.VIEW);
  }

  @Test
  void saveIsRefusedToNonEditorsAndForSettingsThatAreNoObject() throws Exception {
    AgendaTimelinePortlet portlet = portlet();
    // Three cases share this message: nobody signed in yet, a user who is only in a space group,
    // and an administrator whose instance name is blank.
    String denied = "Current user is not authorized to edit this Agenda Timeline instance";
    // The edit check runs first, so invalid settings from a non-editor are refused as unauthorized.
    assertEquals(denied, assertThrows(PortletException.class,
                                      () -> portlet.processAction(action("timeline", "[]"), null)).getMessage());
    // Setting a new conversation state replaces the previous one, so each sign-in here fully
    // changes the user.
    signIn("/spaces/team");
    assertEquals(denied, assertThrows(PortletException.class,
                                      () -> portlet.processAction(action("timeline", "{}"), null)).getMessage());
    signIn("/platform/administrators");
    // A blank instance name is refused as unauthorized even for an administrator, before the
    // settings are looked at.
    assertEquals(denied, assertThrows(PortletException.class,
                                      () -> portlet.processAction(action(" ", "{}"), null)).getMessage());
    // Only an editor with a real instance name gets as far as the object check, and "[{}]" is an
    // array, so this message appears instead of the refusal.
    assertEquals("Agenda Timeline settings must be a JSON object",
                 assertThrows(PortletException.class,
                              () -> portlet.processAction(action("timeline", "[{}]"), null)).getMessage());
    // anyString and any match every key and value, so none of the four refused calls wrote or
    // stored a preference.
    verify(preferences, never()).setValue(anyString(), any());
    verify(preferences, never()).store();
  }

  @Test
  void viewReceivesNormalizedSettingsNameSaveUrlAndHeaderTitle() throws Exception {
    TranslationService translationService = translationService();
    // The title is looked up by application key, setting name, field and request locale; render()
    // sets the locale to French.
    when(translationService.getTranslationLabelOrDefault("agendaTimeline", "timeline", "headerTitle", Locale.FRENCH))
      .thenReturn("Agenda");
    RenderRequest request = render("timeline", "{\"displayPending\":true,\"customHeader\":\"yes\"}");
    RenderResponse response = mock(RenderResponse.class);
    ActionURL actionUrl = mock(ActionURL.class);
    // The URL holds an ampersand and angle brackets so that their escaping can be checked below.
    when(actionUrl.toString()).thenReturn("/portal/action?a=1&b=<2>");
    doReturn(actionUrl).when(response).createActionURL();

    portlet().doView(request, response);

    // displayPending is kept and customHeader is dropped from what the page receives.
    verify(request).setAttribute("timelineSettings", "{\"displayPending\":true}");
    // The name reaches the page as a JSON string literal, quotes included.
    verify(request).setAttribute("timelineSettingName", "\"timeline\"");
    // The ampersand and angle brackets come out as unicode escapes inside the quoted JSON string.
    verify(request).setAttribute("timelineSaveSettingsUrl", "\"/portal/action?a=1\\u0026b=\\u003c2\\u003e\"");
    verify(request).setAttribute("headerTitle", "Agenda");
  }

  @Test
  void viewFallsBackToEmptySettingsNullNameAndNoTitle() throws Exception {
    translationService();
    // The instance has no name, and its settings are text that does not parse as JSON.
    RenderRequest request = render(null, "'not json");
    RenderResponse response = mock(RenderResponse.class);
    doReturn(mock(ActionURL.class)).when(response).createActionURL();

    portlet().doView(request, response);

    // Settings the view cannot read reach the page as an empty object.
    verify(request).setAttribute("timelineSettings", "{}");
    // A missing name is written as the bare JSON literal null, without quotes.
    verify(request).setAttribute("timelineSettingName", "null");
    // A Mockito mock returns null for an unstubbed String method, so the title lookup gives
    // nothing and no headerTitle attribute may be set.
    verify(request, never()).setAttribute(eq("headerTitle"), any());
  }

  @Test
  void settingsThatAreNoJsonObjectNormalizeToNull() {
    // Blank text, an array and JSON null each give null, because none of them is an object.
    for (String settings : new String[] { " ", "[{}]", "null" }) {
      assertNull(AgendaTimelinePortlet.normalizeSettings(settings), settings);
    }
  }

  @Test
  void settingsKeepOnlyValidKnownValuesInTheirOrder() {
    // From the array, only the object element survives. agendaSource is kept even though it is
    // empty. displayMode "" and agendaFilter "mine" are dropped. displayAddEvent is dropped
    // because it is the string "true", not a boolean. color is not a known key.
    assertEquals("{\"selectedSpaces\":[{\"id\":\"4\"}],\"agendaSource\":\"\",\"displaySeeMore\":false}",
                 AgendaTimelinePortlet.normalizeSettings("""
                     {"selectedSpaces": [{"id": "4"}, "x", 3], "agendaSource": "", "displayMode": "",
                      "agendaFilter": "mine", "displaySeeMore": false, "displayAddEvent": "true", "color": "red"}
                     """));
  }

  @Test
  void seeMoreUrlKeepsAllowedSchemesAndSchemelessValuesAsGiven() {
    // Spaces and a tab inside the scheme name do not let the value through: it becomes an empty
    // string, and the key stays.
    assertEquals("{\"seeMoreUrl\":\"\"}",
                 AgendaTimelinePortlet.normalizeSettings("{\"seeMoreUrl\":\"Ja va\\tScript:x\"}"));
    // A leading space and an upper-case allowed scheme are kept exactly as written, without
    // trimming or lower-casing.
    assertEquals("{\"seeMoreUrl\":\" HTTPS://host/a\"}",
                 AgendaTimelinePortlet.normalizeSettings("{\"seeMoreUrl\":\" HTTPS://host/a\"}"));
    assertEquals("{\"seeMoreUrl\":\"/portal/agenda\"}",
                 AgendaTimelinePortlet.normalizeSettings("{\"seeMoreUrl\":\"/portal/agenda\"}"));
    // A value that is not a string removes the key entirely, unlike the rejected scheme above.
    assertEquals("{}", AgendaTimelinePortlet.normalizeSettings("{\"seeMoreUrl\":3}"));
  }

  @Test
  void itemsNumberMustBeZeroToHundred() {
    // Both ends of the range are accepted, and the quoted "100" is stored as a number.
    assertEquals("{\"itemsNumber\":0}", AgendaTimelinePortlet.normalizeSettings("{\"itemsNumber\":0}"));
    assertEquals("{\"itemsNumber\":100}", AgendaTimelinePortlet.normalizeSettings("{\"itemsNumber\":\"100\"}"));
    // The rejected values are above 100, negative, quoted but out of range, written with an
    // exponent, beyond the 32-bit int range, or fractional. Each leaves an empty object.
    for (String itemsNumber : List.of("101", "-1", "\"150\"", "\"1e2\"", "5000000000", "2.5")) {
      assertEquals("{}", AgendaTimelinePortlet.normalizeSettings("{\"itemsNumber\":" + itemsNumber + "}"), itemsNumber);
    }
  }

  @Test
  void scriptValueEscapesWhatEndsAnInlineScript() {
    // The input holds real line and paragraph separator characters, U+2028 and U+2029. These, like
    // the angle brackets and the ampersand, must come out as unicode escapes.
    assertEquals("\\u003c/script\\u003e \\u0026 \\u2028\\u2029",
                 AgendaTimelinePortlet.toScriptValue("</script> & \u2028\u2029"));
  }

  private AgendaTimelinePortlet portlet() throws PortletException {
    AgendaTimelinePortlet portlet = new AgendaTimelinePortlet();
    // init runs with a bare mocked config before any action or view call, as a portlet container
    // would run it.
    portlet.init(mock(PortletConfig.class));
    return portlet;
  }

  private void signIn(String group) {
    // The identity has exactly one group, so each test checks the edit right of that one group
    // alone.
    ConversationState.setCurrent(new ConversationState(new Identity("mary", List.of(group))));
  }

  private TranslationService translationService() {
    TranslationService translationService = mock(TranslationService.class);
    // The mock is registered in the portal container, because the portlet is built with a plain
    // constructor and gets nothing injected.
    PortalContainer.getInstance().registerComponentInstance(TranslationService.class, translationService);
    return translationService;
  }

  private ActionRequest action(String name, String settings) {
    ActionRequest request = mock(ActionRequest.class);
    when(request.getPreferences()).thenReturn(preferences);
    // The name is read with a null default, and render() stubs the same call, so both request
    // kinds see the name given.
    when(preferences.getValue("name", null)).thenReturn(name);
    when(request.getParameter("settings")).thenReturn(settings);
    return request;
  }

  private RenderRequest render(String name, String settings) {
    RenderRequest request = mock(RenderRequest.class);
    when(request.getPreferences()).thenReturn(preferences);
    when(request.getLocale()).thenReturn(Locale.FRENCH);
    when(preferences.getValue("name", null)).thenReturn(name);
    when(preferences.getValue("settings", null)).thenReturn(settings);
    return request;
  }
}
