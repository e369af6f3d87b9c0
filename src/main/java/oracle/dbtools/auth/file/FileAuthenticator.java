// Checks user names and passwords against the credentials file of the configuration folder.
package oracle.dbtools.auth.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.rt.authentication.Principals;

/**
 * Users are held in the file {@value #CREDENTIALS} of the configuration folder, one a line:
 * <pre>
 * user password role, role, ...
 * </pre>
 * A password that starts with {@code @} is encoded as the configuration files encode passwords
 * ({@code @} followed by {@link Passwords#goingOut(String)}); any other is plain text. The roles
 * are optional. Empty lines and lines starting with {@code #} are skipped. The file is read on
 * each attempt, so a user added to it can sign on at once.
 */
public class FileAuthenticator extends AuthenticatorBase {

    public FileAuthenticator(final File confFolder, final Configuration conf) {
        this.credentials = new File(confFolder, CREDENTIALS);
    }

    @Override
    public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
        final NameCallback n = new NameCallback("username");
        final PasswordCallback p = new PasswordCallback("password", false);
        callback(callbackHandler, n, p);
        final String name = n.getName();
        final char[] password = p.getPassword();
        if (name == null || name.isEmpty() || password == null || !credentials.isFile()) {
            return AuthenticationResult.unknown();
        }
        final String[] user = user(name);
        if (user == null) {
            return AuthenticationResult.unknown();
        }
        if (!matches(user[1], password)) {
            return AuthenticationResult.invalid();
        }
        final String[] roles = user.length > 2 ? roles(user[2]) : new String[0];
        return AuthenticationResult.valid(principals(Principals.principals(user[0], roles)));
    }

    private String[] user(final String name) {
        try {
            for (String line : Files.readAllLines(credentials.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                final String[] fields = line.split("\\s+", 3);
                if (fields.length >= 2 && fields[0].equals(name)) {
                    return fields;
                }
            }
            return null;
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    private static boolean matches(final String stored, final char[] password) {
        final String expected = stored.startsWith("@") ? Passwords.comingIn(stored.substring(1)) : stored;
        final byte[] a = expected.getBytes(StandardCharsets.UTF_8);
        final byte[] b = new String(password).getBytes(StandardCharsets.UTF_8);
        final boolean equal = MessageDigest.isEqual(a, b);
        Arrays.fill(b, (byte)0);
        return equal;
    }

    private static String[] roles(final String text) {
        final String[] roles = text.split(",");
        int count = 0;
        for (final String role : roles) {
            if (!role.trim().isEmpty()) {
                roles[count++] = role.trim();
            }
        }
        return Arrays.copyOf(roles, count);
    }

    /** The name of the credentials file in the configuration folder */
    public static final String CREDENTIALS = "credentials";

    private final File credentials;
}
