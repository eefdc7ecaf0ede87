// Stand-in for the platform's CMS portlet base: hands the view its instance name and lets administrators edit it.
package io.meeds.social.portlet;

import java.io.IOException;

import javax.portlet.GenericPortlet;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.welvelix.portal.config.UserACL;
import org.welvelix.services.security.Identity;

public class CMSPortlet extends GenericPortlet {

  // Here every instance is edited by the members of this group; the platform's own page and CMS rights aren't rebuilt.
  private static final String EDITORS_GROUP = UserACL.ADMINISTRATORS_GROUP;

  protected String            contentType;

  /**
   * Reads the instance name from the preferences and sets the view's request attributes. The view page itself is
   * the portal's part and isn't included here.
   */
  @Override
  protected void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
    setViewRequestAttributes(request.getPreferences().getValue("name", null), request, response);
  }

  protected void setViewRequestAttributes(String name, RenderRequest request, RenderResponse response) {
    // Nothing here: subclasses set the attributes their view reads.
  }

  public boolean canEdit(String name, Identity identity) {
    return identity != null && identity.isMemberOf(EDITORS_GROUP);
  }
}
