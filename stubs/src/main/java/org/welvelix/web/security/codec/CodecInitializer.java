// Stand-in for the platform's codec initializer, handed to the attendee service; nothing of it is called here.
package org.welvelix.web.security.codec;

public class CodecInitializer {
}
