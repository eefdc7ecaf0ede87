package org.welvelix.agenda.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import org.welvelix.agenda.constant.AgendaEventModificationType;
import org.welvelix.agenda.model.Event;
import org.welvelix.agenda.model.EventAttendee;
import org.welvelix.agenda.model.EventAttendeePromotion;
import org.welvelix.agenda.notification.MailPalette;
import org.welvelix.agenda.service.AgendaEventAttendeeService;
import org.welvelix.commons.api.notification.channel.template.TemplateProvider;
import org.welvelix.commons.api.notification.model.ArgumentLiteral;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.model.PluginKey;
import org.welvelix.commons.api.notification.plugin.NotificationPluginUtils;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.portal.branding.BrandingService;
import org.welvelix.portal.config.UserPortalConfigService;
import org.welvelix.portal.config.model.PortalConfig;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;

/**
 * The keys, recipients, links and template values of the agenda's notifications.
 */
public class NotificationUtils {

  public static final PluginKey EVENT_ADDED_KEY = PluginKey.key("EventAddedNotificationPlugin");

  public static final PluginKey EVENT_REPLY_KEY = PluginKey.key("EventReplyNotificationPlugin");

  public static final PluginKey CAPACITY_REACHED_KEY = PluginKey.key("EventCapacityReachedNotificationPlugin");

  public static final PluginKey PARTICIPATION_CONFIRMED_KEY = PluginKey.key("EventParticipationConfirmedNotificationPlugin");

  public static final ArgumentLiteral<Event> EVENT_AGENDA = new ArgumentLiteral<>(Event.class, "eventAgenda");

  public static final ArgumentLiteral<List<EventAttendee>> EVENT_ATTENDEE = new ArgumentLiteral<>(List.class, "eventAttendee");

  /** The users who already had the invitation: they are not invited again. */
  public static final ArgumentLiteral<Set<String>> EVENT_ALREADY_INVITED = new ArgumentLiteral<>(Set.class, "eventAlreadyInvited");

  public static final ArgumentLiteral<String> EVENT_MODIFICATION_TYPE = new ArgumentLiteral<>(String.class, "eventModificationType");

  public static final ArgumentLiteral<Long> CAPACITY_REACHED_EVENT_ID = new ArgumentLiteral<>(Long.class, "capacityReachedEventId");

  /** The date of a series that a notification is about. */
  public static final ArgumentLiteral<ZonedDateTime> EVENT_OCCURRENCE_ID = new ArgumentLiteral<>(ZonedDateTime.class,
                                                                                                 "eventOccurrenceId");

  public static final ArgumentLiteral<EventAttendeePromotion> EVENT_PROMOTION = new ArgumentLiteral<>(EventAttendeePromotion.class,
                                                                                                      "eventPromotion");

  /** The attendee row as it stands after its answer. */
  public static final ArgumentLiteral<EventAttendee> EVENT_REPLY = new ArgumentLiteral<>(EventAttendee.class, "eventReply");

  public static final String GUEST_PROVIDER = "GUEST_USER";

  public static final String SPACE_PROVIDER = Identity.SPACE_PROVIDER;

  private static final String MAIL_CHANNEL = "MAIL_CHANNEL";

  private static final String DARK_MODE = "dark";

  private static final Pattern STYLE_ATTRIBUTE = Pattern.compile("\\s*style=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

  /** A black text colour, which a dark mail would show black on dark. */
  private static final Pattern BLACK_TEXT =
                                          Pattern.compile("(?<![a-z-])color\\s*:\\s*(#000000|#000|black|rgb\\(\\s*0\\s*,\\s*0\\s*,\\s*0\\s*\\))\\s*;?\\s*",
                                                          Pattern.CASE_INSENSITIVE);

  private NotificationUtils() {
  }

  /**
   * Sends the event notification to its attendees: users by their name, a guest by its address and
   * a space through its members. A deleted account is told nothing but stays named in the
   * "attendees" line. The user who changed the event is not told of the change, unless it is its
   * creation.
   */
  public static void setNotificationRecipients(IdentityManager identityManager,
                                               NotificationInfo notification,
                                               SpaceService spaceService,
                                               List<EventAttendee> attendees,
                                               Event event,
                                               String modificationType,
                                               long userIdentityId) {
    Set<String> recipients = new LinkedHashSet<>();
    List<String> names = new ArrayList<>();
    for (EventAttendee attendee : attendees) {
      Identity identity = identityManager.getIdentity(String.valueOf(attendee.getIdentityId()));
      if (identity == null) {
        continue;
      }
      names.add(getFullName(identity));
      if (identity.isDeleted()
          || (attendee.getIdentityId() == userIdentityId && !AgendaEventModificationType.ADDED.name().equals(modificationType))) {
        continue;
      }
      if (SPACE_PROVIDER.equals(identity.getProviderId())) {
        Space space = spaceService.getSpaceByPrettyName(identity.getRemoteId());
        if (space != null) {
          recipients.addAll(space.getMembers());
        }
      } else {
        recipients.add(identity.getRemoteId());
      }
    }
    notification.setSendToUserIds(new ArrayList<>(recipients));
    notification.with("attendees", String.join(", ", names));
  }

  /**
   * @return whether the invitation to the attendees reaches the identity: it is one of them, or a
   *         member of a space that is
   */
  public static boolean isInvited(IdentityManager identityManager,
                                  SpaceService spaceService,
                                  List<EventAttendee> attendees,
                                  long identityId) {
    Identity user = identityManager.getIdentity(String.valueOf(identityId));
    return attendees.stream().anyMatch(attendee -> {
      Identity identity = identityManager.getIdentity(String.valueOf(attendee.getIdentityId()));
      Space space = user == null || identity == null || !SPACE_PROVIDER.equals(identity.getProviderId()) ? null
                                                                                                      : spaceService.getSpaceByPrettyName(identity.getRemoteId());
      return attendee.getIdentityId() == identityId || (space != null && spaceService.isMember(space, user.getRemoteId()));
    });
  }

  /**
   * @return whether the invitation to the attendees reaches the identity, by the platform's identity
   *         and space services
   */
  public static boolean isInvited(List<EventAttendee> attendees, long identityId) {
    return isInvited(ExoContainerContext.getService(IdentityManager.class), ExoContainerContext.getService(SpaceService.class), attendees, identityId);
  }

  /**
   * Sends a reminder to the receivers whose account is not deleted.
   */
  public static void setEventReminderNotificationRecipients(IdentityManager identityManager,
                                                            NotificationInfo notification,
                                                            Long[] identityIds) {
    List<String> recipients = new ArrayList<>();
    for (Long identityId : identityIds) {
      Identity identity = identityManager.getIdentity(String.valueOf(identityId));
      if (identity != null && !identity.isDeleted()) {
        recipients.add(identity.getRemoteId());
      }
    }
    notification.setSendToUserIds(recipients);
  }

  /**
   * @return the managers of the space that owns the calendar, none when a user owns it
   */
  public static List<String> getSpaceManagers(IdentityManager identityManager, SpaceService spaceService, long ownerId) {
    Identity owner = identityManager.getIdentity(String.valueOf(ownerId));
    Space space = owner == null || !SPACE_PROVIDER.equals(owner.getProviderId()) ? null
                                                                                    : spaceService.getSpaceByPrettyName(owner.getRemoteId());
    return space == null ? List.of() : List.copyOf(space.getManagers());
  }

  /**
   * @return whether a message goes to a guest, whom it reaches by its address
   */
  public static boolean isGuestAddress(String to) {
    return to != null && to.contains("@");
  }

  public static boolean isGuest(Identity identity) {
    return identity != null && GUEST_PROVIDER.equals(identity.getProviderId());
  }

  public static String getFullName(Identity identity) {
    Profile profile = identity.getProfile();
    return profile == null || StringUtils.isBlank(profile.getFullName()) ? identity.getRemoteId() : profile.getFullName();
  }

  /**
   * @return the zone a user reads dates in; the platform keeps no zone of its users here, so every
   *         user reads them in UTC
   */
  public static ZoneId getUserZone(String username) {
    return ZoneId.of("UTC");
  }

  /**
   * @return the name of the site the agenda page is on
   */
  public static String getDefaultSite() {
    UserPortalConfigService portalConfigService = CommonsUtils.getService(UserPortalConfigService.class);
    PortalConfig site = portalConfigService == null ? null : portalConfigService.getDefaultSite(null);
    return site == null ? UserPortalConfigService.DEFAULT_SITE_NAME : site.getName();
  }

  /**
   * @return the agenda page opening the event: a stored date by its series and its own date, a
   *         series by the date given, any other event by its id
   */
  public static String getEventURL(Event event, ZonedDateTime occurrenceId) {
    String page = "/portal/" + getDefaultSite() + "/agenda";
    ZonedDateTime date = getOccurrenceId(event, occurrenceId);
    if (date == null) {
      return page + "?eventId=" + event.getId();
    }
    long seriesId = event.getParentId() > 0 ? event.getParentId() : event.getId();
    return page + "?parentId=" + seriesId + "&occurrenceId=" + AgendaDateUtils.toRFC3339Date(date, ZoneOffset.UTC);
  }

  /**
   * @return the date a link to the event opens: a stored date's own, else the one given
   */
  public static ZonedDateTime getOccurrenceId(Event event, ZonedDateTime occurrenceId) {
    return event.getParentId() > 0 && event.getOccurrence() != null ? event.getOccurrence().getId() : occurrenceId;
  }

  /**
   * Sets the event's id, its date and the links opening it on the notification.
   */
  public static NotificationInfo withEventLinks(NotificationInfo notification, long eventId, Event event, ZonedDateTime occurrenceId) {
    String webUrl = getEventURL(event, occurrenceId);
    return notification.with("eventId", String.valueOf(eventId))
                       .with("eventOccurrenceId", AgendaDateUtils.toRFC3339Date(getOccurrenceId(event, occurrenceId), ZoneOffset.UTC))
                       .with("webUrl", webUrl)
                       .with("Url", CommonsUtils.getCurrentDomain() + webUrl);
  }

  /**
   * The values of the invitation and update mail: the event, its dates in the recipient's zone,
   * its agenda, its people and the links to answer it.
   */
  public static TemplateContext buildTemplateParameters(String username,
                                                        SpaceService spaceService,
                                                        AgendaEventAttendeeService attendeeService,
                                                        TemplateProvider templateProvider,
                                                        NotificationInfo notification,
                                                        ZoneId zone) {
    TemplateContext templateContext = newTemplateContext(templateProvider, notification);
    boolean dark = putMailPalette(templateContext, templateProvider, username);
    Locale locale = templateContext.getLocale();
    IdentityManager identityManager = CommonsUtils.getService(IdentityManager.class);
    Identity recipient = getRecipient(username);
    // a date poll has no dates until one of its options is chosen: its mail names none
    String startDate = notification.getValueOwnerParameter("startDate");
    ZonedDateTime start = startDate == null ? null : ZonedDateTime.parse(startDate).withZoneSameInstant(zone);
    ZonedDateTime end = startDate == null ? null
                                          : ZonedDateTime.parse(notification.getValueOwnerParameter("endDate")).withZoneSameInstant(zone);
    DateTimeFormatter time = Boolean.parseBoolean(notification.getValueOwnerParameter("allDay"))
                                                                                                   ? DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                                                                                                   : DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM,
                                                                                                                                           FormatStyle.SHORT);
    // a guest has no way into the platform
    String eventURL = recipient == null ? "" : notification.getValueOwnerParameter("Url");
    templateContext.put("modificationType", notification.getValueOwnerParameter("modificationType"));
    templateContext.put("eventStatus", notification.getValueOwnerParameter("eventStatus"));
    templateContext.put("isGuest", recipient == null);
    templateContext.put("isCreator",
                        recipient != null && recipient.getId().equals(notification.getValueOwnerParameter("creatorId")));
    templateContext.put("eventTitle", notification.getValueOwnerParameter("eventTitle"));
    templateContext.put("creatorName", getFullName(identityManager, notification.getValueOwnerParameter("creatorId")));
    templateContext.put("modifierName", getFullName(identityManager, notification.getValueOwnerParameter("modifierId")));
    templateContext.put("modifierProfileUrl", getProfileURL(identityManager, notification.getValueOwnerParameter("modifierId")));
    templateContext.put("eventURL", eventURL);
    templateContext.put("acceptedResponseURL", eventURL);
    templateContext.put("declinedResponseURL", eventURL);
    templateContext.put("tentativeResponseURL", eventURL);
    templateContext.put("agendaName", getAgendaName(identityManager, spaceService, notification.getValueOwnerParameter("ownerId")));
    templateContext.put("monthYearDate", start == null ? null : DateTimeFormatter.ofPattern("MMMM yyyy", locale).format(start));
    templateContext.put("startDate", start == null ? null : time.withLocale(locale).format(start));
    templateContext.put("endDate", end == null ? null : time.withLocale(locale).format(end));
    templateContext.put("timeZoneName", zone.getDisplayName(TextStyle.FULL, locale));
    templateContext.put("recurrenceDetails", "");
    templateContext.put("eventLocation", StringUtils.defaultString(notification.getValueOwnerParameter("eventLocation")));
    templateContext.put("eventDescription", getDescription(notification, dark));
    templateContext.put("attendees", StringUtils.defaultString(notification.getValueOwnerParameter("attendees")));
    templateContext.put("conference", null);
    return templateContext;
  }

  /**
   * The values of the mail telling the organizer an attendee's answer.
   *
   * @param withDescription whether the message shows the event's description
   */
  public static TemplateContext buildTemplateReplyParameters(TemplateProvider templateProvider,
                                                             NotificationInfo notification,
                                                             ZoneId zone,
                                                             boolean withDescription) {
    TemplateContext templateContext = newTemplateContext(templateProvider, notification);
    boolean dark = putMailPalette(templateContext, templateProvider, notification.getTo());
    putEventLinks(templateContext, notification);
    templateContext.put("eventResponse", notification.getValueOwnerParameter("eventResponse"));
    templateContext.put("participantName", notification.getValueOwnerParameter("participantName"));
    templateContext.put("eventDescription", withDescription ? getDescription(notification, dark) : "");
    return templateContext;
  }

  /**
   * The values of the messages telling the organizers that an event is full.
   */
  public static TemplateContext buildTemplateCapacityReachedParameters(TemplateProvider templateProvider,
                                                                       NotificationInfo notification) {
    TemplateContext templateContext = newTemplateContext(templateProvider, notification);
    putMailPalette(templateContext, templateProvider, notification.getTo());
    putEventLinks(templateContext, notification);
    return templateContext;
  }

  /**
   * The values of the messages telling an attendee that a seat is theirs: the first date they hold,
   * in their zone and language, and how many more they hold. A guest gets no link.
   */
  public static TemplateContext buildTemplateParticipationConfirmedParameters(TemplateProvider templateProvider,
                                                                              NotificationInfo notification,
                                                                              ZoneId zone) {
    TemplateContext templateContext = newTemplateContext(templateProvider, notification);
    putMailPalette(templateContext, templateProvider, notification.getTo());
    putEventLinks(templateContext, notification);
    Locale locale = templateContext.getLocale();
    DateTimeFormatter dayFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(locale);
    String startDate = notification.getValueOwnerParameter("startDate");
    String promotedDay = "";
    String promotedTime = "";
    if (StringUtils.isNotBlank(startDate) && Boolean.parseBoolean(notification.getValueOwnerParameter("allDay"))) {
      promotedDay = dayFormat.format(LocalDate.parse(startDate));
    } else if (StringUtils.isNotBlank(startDate)) {
      ZonedDateTime start = ZonedDateTime.parse(startDate).withZoneSameInstant(zone);
      promotedDay = dayFormat.format(start);
      promotedTime = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(start);
    }
    boolean guest = Boolean.parseBoolean(notification.getValueOwnerParameter("isGuest"));
    templateContext.put("promotedDay", promotedDay);
    templateContext.put("promotedTime", promotedTime);
    templateContext.put("otherDates", Integer.valueOf(StringUtils.defaultIfBlank(notification.getValueOwnerParameter("otherDates"), "0")));
    templateContext.put("openEnded", Boolean.parseBoolean(notification.getValueOwnerParameter("openEnded")));
    templateContext.put("isGuest", guest);
    if (guest) {
      templateContext.put("eventURL", "");
      templateContext.put("webEventURL", "");
    }
    return templateContext;
  }

  /**
   * @return the event's description; in a dark mail, without the black text colour it was written
   *         with on a light page
   */
  private static String getDescription(NotificationInfo notification, boolean dark) {
    String description = StringUtils.defaultString(notification.getValueOwnerParameter("eventDescription"));
    if (!dark) {
      return description;
    }
    Matcher style = STYLE_ATTRIBUTE.matcher(description);
    StringBuilder result = new StringBuilder();
    while (style.find()) {
      String declarations = BLACK_TEXT.matcher(style.group(1)).replaceAll("").trim();
      style.appendReplacement(result, Matcher.quoteReplacement(declarations.isEmpty() ? "" : " style=\"" + declarations + "\""));
    }
    return style.appendTail(result).toString();
  }

  /**
   * Gives a mail the colours of its reader's display mode.
   *
   * @return whether the reader reads in the dark mode
   */
  private static boolean putMailPalette(TemplateContext templateContext, TemplateProvider templateProvider, String username) {
    BrandingService brandingService = CommonsUtils.getService(BrandingService.class);
    if (brandingService == null || !MAIL_CHANNEL.equals(templateProvider.getChannelId())) {
      return false;
    }
    boolean dark = DARK_MODE.equals(brandingService.getDisplayMode(username));
    templateContext.put(MailPalette.MAIL_PALETTE, brandingService.getMailPalette(dark));
    return dark;
  }

  private static TemplateContext newTemplateContext(TemplateProvider templateProvider, NotificationInfo notification) {
    String username = notification.getTo();
    TemplateContext templateContext = new TemplateContext(templateProvider.getTemplatePath(notification.getKey()),
                                                          NotificationPluginUtils.getLanguage(username));
    Identity recipient = getRecipient(username);
    templateContext.put("FIRSTNAME", recipient == null ? "" : getFullName(recipient));
    templateContext.put("FOOTER_LINK", CommonsUtils.getCurrentDomain() + "/portal/" + getDefaultSite() + "/settings");
    return templateContext;
  }

  /**
   * @return the user a message goes to; null for a guest, whom the message reaches by its address
   */
  private static Identity getRecipient(String username) {
    IdentityManager identityManager = CommonsUtils.getService(IdentityManager.class);
    return identityManager == null || username == null || isGuestAddress(username) ? null
                                                                                  : identityManager.getOrCreateUserIdentity(username);
  }

  private static void putEventLinks(TemplateContext templateContext, NotificationInfo notification) {
    templateContext.put("eventId", notification.getValueOwnerParameter("eventId"));
    templateContext.put("eventTitle", notification.getValueOwnerParameter("eventTitle"));
    templateContext.put("eventURL", notification.getValueOwnerParameter("Url"));
    templateContext.put("webEventURL", notification.getValueOwnerParameter("webUrl"));
  }

  private static String getFullName(IdentityManager identityManager, String identityId) {
    Identity identity = identityId == null ? null : identityManager.getIdentity(identityId);
    return identity == null ? "" : getFullName(identity);
  }

  private static String getProfileURL(IdentityManager identityManager, String identityId) {
    Identity identity = identityId == null ? null : identityManager.getIdentity(identityId);
    return identity == null ? "" : CommonsUtils.getCurrentDomain() + "/portal/" + getDefaultSite() + "/profile/" + identity.getRemoteId();
  }

  private static String getAgendaName(IdentityManager identityManager, SpaceService spaceService, String ownerId) {
    Identity owner = ownerId == null ? null : identityManager.getIdentity(ownerId);
    if (owner == null) {
      return "";
    }
    Space space = SPACE_PROVIDER.equals(owner.getProviderId()) ? spaceService.getSpaceByPrettyName(owner.getRemoteId()) : null;
    return space == null ? getFullName(owner) : space.getDisplayName();
  }
}
