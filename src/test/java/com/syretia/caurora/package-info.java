/**
 * The stand-in server in stubs/ runs in the test JVM on the JDK's own TLS, which fails once
 * Conscrypt is the first security provider: the app runs here on the JDK's TLS as well.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
package com.syretia.caurora;

import org.robolectric.annotation.ConscryptMode;
