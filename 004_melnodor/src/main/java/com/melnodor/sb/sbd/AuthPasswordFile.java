/*
 * Authenticates users against a colon-separated password file and checks that their roles cover
 * the role each XmlRpc command needs. The constructor finds the file from the configuration and,
 * if admin credentials are configured, validates them at once through hasPermission, which also
 * loads the file for the first time. Each hasPermission call goes through checkAuth, which reloads
 * the file via loadPasswordFile whenever its modification time differs from the recorded one and
 * then looks up the key "user:hex digest" in the shared entries map. rewriteURI appends the
 * configured admin credentials to client URIs, and reset forces a reload on the next check.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.client.internal.Role;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.InternalProperties;
import com.melnodor.sb.xmlrpc.AuthenticationException;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthPasswordFile implements AuthService {

    public static final String OLDNAME = "sb-password-file"; //$NON-NLS-1$
    private final File passwordFile;

    /**
     * One parsed file line: the lookup key (name, a colon, then the stored password field) and
     * whatever roles parsed from its third field.
     */
    private class Entry {
        String namePassword;
        List<Role> roles = new ArrayList<Role>();
    }
    /**
     * Shared by readers and the reload; a concurrent map so checkAuth can read without taking the
     * lock that loadPasswordFile and reset hold while writing.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();

    /**
     * Timestamp of the file at its last load; 0 means not yet loaded, so the first check triggers
     * a load.
     */
    private long lastModificationTime = 0;

    //Used to rewrite adminuser/adminpassword into XmlRpc client URI's
    private final String adminUser;
    private final String adminPassword;

    AuthPasswordFile(ConfFile confFile) throws StreamBaseException {
        String fileName = confFile.getParameter((String) null, "authentication", "filepath"); //$NON-NLS-1$ //$NON-NLS-2$

        // Without an authentication filepath parameter the file is etc/sbpasswd under the
        // StreamBase home directory.
        if (fileName == null) {
            passwordFile = new File(new File(InternalProperties.StreamBase.HOME, "etc"),  //$NON-NLS-1$
                    "sbpasswd"); //$NON-NLS-1$
            Msg.debug("No auth password file setting, using default: {0}", passwordFile); //$NON-NLS-1$
        } else {
            passwordFile = new File(fileName);
            Msg.debug("Using password file: {0}", passwordFile); //$NON-NLS-1$
        }

        // An unreadable file is rejected at construction rather than at the first permission
        // check.
        if (!passwordFile.canRead()) {
            throw new AuthenticationException(Msg.format("Unable to read password file \"{0}\"", passwordFile.getAbsolutePath())); //$NON-NLS-1$
        }

        adminUser = confFile.getParameter((String) null,  "authentication", "adminuser" ); //$NON-NLS-1$ //$NON-NLS-2$
        adminPassword = confFile.getParameter((String) null, "authentication", "adminpassword"); //$NON-NLS-1$ //$NON-NLS-2$
        // The admin credentials take effect only when both are set; they are checked against the
        // file using the shutdown command's role, so a pair lacking that role aborts construction.
        if (adminUser != null && adminPassword != null) {    
            //The shutdown command is expected to require the admin role
            assert Role.SBAdmin.hasRole(XmlRpcCommands.SHUTDOWN.getRole());
            
            //if sbd starts up with an adminuser/adminpassword specified, we will be using those 
            // in sbadmin when injecting these credentials in the URI if they are not supplied.
            if (!hasPermission(null, adminUser, adminPassword, XmlRpcCommands.SHUTDOWN, null )) {
                throw new AuthenticationException("Unable to authenticate adminuser/adminpassword supplied in config file"); //$NON-NLS-1$
            }
        }

        Msg.notice("Basic Authentication is enabled"); //$NON-NLS-1$
    }


    /**
     * Parses the file into a fresh map and then merges it into entries. Each line must split on
     * ':' into exactly three fields; other lines are logged and skipped, so "bob:abc123" and
     * "bob:abc123:" (split drops the trailing empty field) are both ignored. A later line with the
     * same name and password replaces an earlier one.
     */
    private void loadPasswordFile() throws AuthenticationException {
        // Read before parsing, so an edit made during the read leaves a newer timestamp on disk
        // and triggers another reload on the next check.
        long currentLastMod = passwordFile.lastModified();

        Map<String, Entry> newEntries = new HashMap<String, Entry>();

        FileReader freader = null;
        BufferedReader breader = null;
        try {
            freader = new FileReader(passwordFile);
            breader = new BufferedReader(freader);

            String row;
            // Counts from 0, so logged line numbers are one less than the usual editor numbering.
            int lineNum = 0;
            while ( (row = breader.readLine()) != null) {
                String [] record = row.split(":"); //$NON-NLS-1$

                // name:password:role1,role2,...
                if (record.length == 3) {
                    Entry entry = new Entry();
                    entry.namePassword = record[0] + ':' + record[1];
                    newEntries.put(entry.namePassword, entry);

                    // Unknown role names are warned about and skipped, so an entry can end up with
                    // no roles and then fail every check.
                    String [] roles = record[2].split(","); //$NON-NLS-1$
                    for (String role : roles) {
                        try {
                            entry.roles.add(Role.valueOf(role));
                        } catch (IllegalArgumentException e) {
                            Msg.warn("ignoring unknown role: {0} on line: {1} in password file: {2}", role, lineNum, passwordFile); //$NON-NLS-1$
                        }
                    }
                } else {
                    Msg.debug2(Msg.format("ignoring line: {0} in password file: {1}: {2}", lineNum, passwordFile, row)); //$NON-NLS-1$                    
                }
                lineNum++;
            }

            // putAll followed by retainAll updates the map in place, so an unsynchronized reader
            // in checkAuth never sees it emptied; retainAll then drops keys absent from the new
            // file.
            synchronized (entries) {
                lastModificationTime = currentLastMod;

                entries.putAll(newEntries);
                entries.keySet().retainAll(newEntries.keySet());
            }
        } catch (FileNotFoundException e) {
            // The map and timestamp are untouched when reading fails, so the next check retries
            // the load.
            throw new AuthenticationException(Msg.format("Unable to open password file: {0}", passwordFile.getAbsolutePath()), e); //$NON-NLS-1$
        } catch (IOException e) {
            throw new AuthenticationException(Msg.format("Error processing password file: {0}", passwordFile.getAbsolutePath()), e); //$NON-NLS-1$
        } finally {
            Util.close(breader);
            Util.close(freader);
        }
    }

    /**
     * Returns true when the key maps to an entry holding a role equal to, or covering via
     * Role.hasRole, the required role; the first such role wins. For example an SBAdmin entry
     * passes for the shutdown command's role, as the constructor's assertion expects.
     */
    private boolean checkAuth(String usernamePassword, Role roleRequired) throws AuthenticationException {
        long currentLastMod = passwordFile.lastModified();
        // Reloads on any timestamp change, older or newer; a load failure propagates as
        // AuthenticationException.
        if (currentLastMod != lastModificationTime) {
            loadPasswordFile();
        }

        Msg.debug2("looking up: {0}", usernamePassword); //$NON-NLS-1$
        Entry entry = entries.get(usernamePassword);
        if (entry == null) {
            Msg.debug2("username/password: Not found"); //$NON-NLS-1$
            return false;
        }
        for (Role role : entry.roles) {
            Msg.debug2("checking role {0} for: required role {1}", role, roleRequired); //$NON-NLS-1$
            if (roleRequired.equals(role)) {
                return true;
            } else if (role.hasRole(roleRequired)) {
                return true;
            }
        }

        Msg.debug2("Role check failed"); //$NON-NLS-1$
        return false;
    }

    /**
     * remoteAddress and additionalParams play no part in the decision here; they are only logged.
     */
    @Override
    public boolean hasPermission(
            InetAddress remoteAddress,
            String username, String password,
            XmlRpcCommands command, List<String> additionalParams) throws AuthenticationException {

        Msg.debug2("hasPermission user: {0} password: {1} command {2}, params {3}", //$NON-NLS-1$
                username, password == null ? "null" : "********", command, additionalParams); //$NON-NLS-1$ //$NON-NLS-2$

        //Entries are keyed by "username:" followed by the hex MD5 digest of the password
        if (username != null && password != null && command != null) {
            // First treats the password as clear text: user bob with password pw is looked up
            // under "bob:" followed by the hex MD5 digest of "pw".
            if (checkAuth(username + ":" + Util.toHexString(getDigest(password)), command.getRole())) { //$NON-NLS-1$
                return true;
            } else {
                Msg.debug2(Msg.format("Auth failed clear text, trying cipher text for username={0}", username)); //$NON-NLS-1$
                String clearText;
                try {
                    // On a miss the password is taken as an encrypted form, decrypted with the
                    // master secret, and its digest tried once more; a decryption error means no
                    // match rather than an exception.
                    clearText = MasterSecretManager.getInstance().decryptKnownCurrentOrLegacy(password);
                } catch (SecurityRuntimeException e) {
                    Msg.debug(e);
                    return false;
                }
                return checkAuth(username + ":" + Util.toHexString(getDigest(clearText)), command.getRole());
            }
        } else {
            // Any null argument denies access without touching the password file.
            Msg.debug(Msg.format("Auth failing because of null value: username={0} password={1} command={2}", //$NON-NLS-1$
                    username == null ? "null" : username, //$NON-NLS-1$
                    password == null ? "null" : "********", //$NON-NLS-1$ //$NON-NLS-2$
                    command == null ? "null" : command.getRole())); //$NON-NLS-1$
            return false;
        }
    }

    /**
     * Hashes the platform-default-charset bytes of the password, so a non-ASCII password matches
     * only if the stored digest was made from the same encoding.
     */
    private byte [] getDigest(String password) throws AuthenticationException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
        } catch (NoSuchAlgorithmException e) {
            throw new AuthenticationException(e);
        }

        md.update(password.getBytes()); 
        return md.digest();
    }

    @Override
    public StreamBaseURI rewriteURI(StreamBaseURI baseURI) throws URIException {
        // Example: base text X becomes "X;user=admin;password=pw" when adminuser is admin and
        // adminpassword is pw; without both settings the URI is returned unchanged.
        if (adminUser != null && adminPassword != null) {
            return new StreamBaseURI(Msg.format("{0};{1}={2};{3}={4}", //$NON-NLS-1$
                    baseURI.toString(), "user", adminUser, "password", adminPassword)); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return baseURI;
    }

    @Override
    public void close() {
        // Unlike reset, leaves lastModificationTime as it is, so a later check reloads only if the
        // file's timestamp has changed.
        entries.clear();
    }

    @Override
    public void reset() {
        synchronized (entries) {
            // Zeroing the timestamp makes the next checkAuth reload the file, provided
            // File.lastModified does not also report 0, as it does for a missing file.
            lastModificationTime = 0;
            entries.clear();
        }
    }

}
