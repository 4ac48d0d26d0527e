/*
 * Loads a license from an XML file, checks it and answers the SBLicense queries from the results.
 * The constructor runs validationCheck, which parses the file and hands each license element to
 * licenseElementOK; that method fills the shared fields, verifies an RSA signature over the text
 * built by getDataToVerify, compares versions through VersionID and works out expiry. The query
 * methods only read those fields, so they describe the last element checked. Read and parse
 * failures are kept in errorString rather than thrown; findLicense throws when it cannot locate a
 * file.
 */
package com.melnodor.sb.util.license;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.internal.InternalProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SBLicenseFile extends SBLicense {

    /**
     * File name looked for under the etc directory of the home directory when STREAMBASE_LICENSE
     * is not set.
     */
    public static final String licenseFilename = "streambase-license.xml";

    /**
     * Needs digits, a dot and digits at the start and ignores anything after the minor number, so
     * 7.1.3 gives major 7 and minor 1.
     */
    private final static Pattern versionPattern =
        Pattern.compile("^([0-9]+)\\.([0-9]+).*");

    /**
     * Base64 text of the X.509-encoded RSA public key that verifySignature checks every license
     * signature against.
     */
    final static String pubKeyB64 =
        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDNlluR55vEgU5necE3G2VJ"
            + "HbkXhgssUW+MWySE3dJYv+GZ9twobxWlhKbQyX3a/x5P0nyJFSW4jLQCUIX7dd4k"
            + "i5mHD3/zD1C2+RgxdJvyZuit+8lncg52d2pHfsZfvFSp5phcIzGeWxoJxYu06f5o"
            + "J98BPL1NaBxuaMhXa3W1XQIDAQAB";

    private final File licenseFile;
    /**
     * Empty while nothing has failed; getErrorMessage and getErrorString both return it as is.
     */
    private String errorString = "";
    private String warningString = "";

    private final static String errorStringIntro = "System error message was: ";

    /**
     * Hold the texts of the last license element read; formattedExpire is set only when the
     * expiration parses as a date.
     */
    private String productName, productVersion, expires, formattedExpire,
            licensee;
    private boolean isValid = false;
    private boolean isIntegrityOK = false;
    private boolean isExpired = false;
    private boolean versionOK = false;
    /**
     * Stays -1 for a license that never expires or when checking stopped before the expiry step;
     * otherwise whole days to expiry, negative once past it.
     */
    private int daysRemaining = -1;

    /**
     * Replaced by the feature texts of each element read; allowFeature and getDataToVerify both
     * read it.
     */
    private List<String> features = new ArrayList<String>();



    // Inner classes



    private class VersionID {
        int major, minor;
        /**
         * A version without the leading digits-dot-digits form, such as 7 or v7.1, throws here,
         * which licenseElementOK turns into an invalid license.
         */
        VersionID(final String version) throws StreamBaseException {
            final Matcher m = versionPattern.matcher(version);
            if (m.matches()) {
                major = Integer.parseInt(m.group(1));
                minor = Integer.parseInt(m.group(2));
            } else {
                throw new StreamBaseException("Invalid version: '" + version
                        + "'");
            }
        }
        @Override
        public boolean equals(final Object obj) {
            // Only major and minor are compared, so a 7.1.0 product accepts a 7.1.3 license but
            // not a 7.2 one.
            final VersionID other = (VersionID) obj;
            if (major == other.major && minor == other.minor) {
                return true;
            } else {
                return false;
            }
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

    }

    public SBLicenseFile(final String wantVersion) throws
            NoSuchAlgorithmException, StreamBaseException {
        // Finds the system default file.
        this(SBLicenseFile.findLicense(), wantVersion);
    }

    /**
     * Exceptions from validationCheck are caught here and stored in errorString, so a file that
     * cannot be read or parsed still yields an object whose isValid is false.
     */
    public SBLicenseFile(final File _licenseFile, final String wantVersion) throws
            NoSuchAlgorithmException, StreamBaseException {
        licenseFile = _licenseFile;

        try {
            validationCheck(wantVersion);
        } catch (final LicenseFileException e) {
            errorString = errorStringIntro + e.getMessage();
        } catch (final IOException e) {
            errorString = errorStringIntro + e.getMessage();
        }
    }

    /**
     * Looks first at the STREAMBASE_LICENSE path and otherwise at the etc directory under the home
     * directory.
     */
    public static File findLicense() throws StreamBaseException {

        final String licenseFile = InternalProperties.StreamBase.STREAMBASE_LICENSE_FILE;
        // A set but missing STREAMBASE_LICENSE path is an error on its own; the home directory is
        // not tried as a fallback.
        if (!Util.isEmpty(licenseFile) ) {
            if ( new File(licenseFile).exists() ) {
                return new File(licenseFile);
            }
            throw new StreamBaseException(
                    Msg.format("License file from STREAMBASE_LICENSE ({0}) does not exist",  licenseFile));
        }

        final String sbhome = InternalProperties.StreamBase.HOME;
        if (Util.isEmpty(sbhome)) {
            throw new StreamBaseException(
                    Msg.format("Unable to find license file, STREAMBASE_HOME is not defined"));
        }

        // With a home directory of /opt/sb this is /opt/sb/etc/streambase-license.xml.
        final File lf = new File(new File(sbhome, "etc"), licenseFilename);
        if (!lf.exists()) {
            throw new StreamBaseException(Msg
                    .format("License file {0} does not exist", lf));
        }
        return lf;

    }


    /**
     * Thrown by validationCheck when the file can be opened but not parsed; the constructor
     * catches it.
     */
    public static class LicenseFileException extends StreamBaseException {
        private static final long serialVersionUID = 1L;
        public LicenseFileException(final String a_message, final Throwable a_cause) {
            super(a_message, a_cause);
        }
    }

    @Override
    public boolean allowFeature(final String featureName) {
        // all-features grants everything except the two expiry switches, so such a license neither
        // warns nor stops on expiry; without it, only listed names pass, so a license listing just
        // chronicle allows chronicle and nothing else.
        if (features.contains(ALL_FEATURES)) {
            if (WARN_EXPIRE.equals(featureName) || TERMINATE_EXPIRE.equals(featureName)) {
                return (false);
            } else {
                return (true);
            }
        } else
            return features.contains(featureName);
    }

    // private methods



    private void validationCheck(final String wantVersion) throws IOException,
            LicenseFileException, StreamBaseException, NoSuchAlgorithmException {

        Document doc;
        // FileNotFoundException must be caught before its superclass IOException; both only set
        // errorString and return, leaving isValid false.
        try {
            doc = Xml.parseFile(licenseFile);
        } catch (final FileNotFoundException e) {
            errorString = Msg.format(
                    "A license file was expected at {0}, but was not found.",
                    licenseFile);
            return;
        } catch (final IOException e) {
            errorString = errorStringIntro + e.getMessage();
            return;
        } catch (final StreamBaseException e) {
            errorString = errorStringIntro + e.getMessage();
            // errorString is set here and then replaced by the constructor with the intro text
            // plus this exception's message.
            throw new LicenseFileException(Msg.format(
                    "Could not parse license file {0}: {1}", licenseFile, e
                            .getMessage()), e);
        }

        final Element e = doc.getDocumentElement();
        // handles a single license or a list of licenses
        if (e.getNodeName().equals("streambase-license")) {
            licenseElementOK(e, wantVersion);
        } else if (e.getNodeName().equals("streambase-licenses")) {
            boolean ok = false;

            final NodeList licenses = e.getChildNodes();
            // Elements are tried in order until one passes, and text nodes between them are
            // skipped; each try overwrites the fields, so after every element fails they describe
            // the last one tried.
            for (int i = 0; i < licenses.getLength(); i++) {
                final Node node = licenses.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    final Element el = (Element) node;
                    try {
                        ok = licenseElementOK(el, wantVersion);
                        if (ok) {
                            // versionOK is set once an element passes, even when no version was
                            // asked for.
                            versionOK  = true;
                            return;
                        }
                    } catch (final StreamBaseException x) {
                        x.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Checks in a fixed order: read the tags and compute the signature result, compare versions,
     * act on the signature, then work out expiry; the first failing step sets errorString and
     * returns false.
     */
    private boolean licenseElementOK(final Element e, final String wantVersion)
            throws StreamBaseException {
        try {
            productName = Xml.getText(Xml.onlyTag(e, "name"));
            productVersion = Xml.getText(Xml.onlyTag(e, "version"));
            expires = Xml.getText(Xml.onlyTag(e, "expiration"));
            licensee = Xml.getText(Xml.onlyTag(e, "licensee"));

            features = Xml.getAllTextValues(e, "feature");
            final String sigStr = Xml.getText(Xml.onlyTag(e, "signature"));
            final String data = getDataToVerify();
            final byte sig[] = Base64.decode(sigStr);
            // The signature is checked before the version but acted on only after it, so a version
            // mismatch is reported in preference to a bad signature.
            isIntegrityOK = verifySignature(sig, data);
            // isValid starts true here and each later step may clear it; the method returns its
            // final state.
            isValid = true;

            // A null wantVersion skips the version comparison, as main does.
            if (wantVersion != null) {
                Msg.debug("license version {0}, internal version {1}",
                        productVersion, wantVersion);
                final VersionID wantVer = new VersionID(wantVersion);
                final VersionID licenseVer = new VersionID(productVersion);
                this.versionOK = wantVer.equals(licenseVer);
                if (!versionOK) {
                    isValid = false;
                    errorString = "Product version: " + wantVersion + " is incompatible with license version " + productVersion;
                    return false;
                }
            }


            if (!isIntegrityOK) {
                isValid = false;
                errorString = "License file contains an invalid license signature.";
                return (false);
            }

            if (!expires.equalsIgnoreCase("never")) {
                // The date is read as yyyy-MM-dd at local midnight; parsing with a ParsePosition
                // returns null on bad text instead of throwing.
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                final Date licDate = sdf.parse(expires, new ParsePosition(0));
                if (licDate == null) {
                    return false;
                }

                formattedExpire = DateFormat.getDateInstance(DateFormat.MEDIUM)
                        .format(licDate);
                final Date now = new Date();
                // Integer division truncates toward zero: 10.5 days ahead gives 10, and 12 hours
                // past the date gives 0, so the license counts as expired only once a full day has
                // passed since midnight of its date.
                daysRemaining = (int) ((licDate.getTime() - now
                        .getTime()) / (1000 * 60 * 60 * 24));
                isExpired = (daysRemaining < 0);
            }

            if (isExpired) {

                // Terminate is checked first and so wins when both are listed; with neither, an
                // expired license stays valid and gives no warning.
                if (allowFeature(TERMINATE_EXPIRE)) {
                    isValid = false;
                    errorString = "License expired on " + getExpiration()
                            + ".  Please contact your StreamBase representative.";
                    return false;
                }
                if (allowFeature(WARN_EXPIRE)) {
                    isValid = true;
                    warningString = "License expired on " + getExpiration()
                            + ".  Please contact your StreamBase representative.";
                }
            }


        } catch (final Throwable t) {
            // Any failure in this method, such as one from the Xml helpers, Base64 decoding or
            // VersionID, ends here with the license invalid and the failure's message as
            // errorString.
            isValid = false;
            errorString = t.getMessage();
        }

        return (isValid);
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.util.license.SBLicense#isValid()
     */
    @Override
    public boolean isValid() {
        return isValid;
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.util.license.SBLicense#getExpiration()
     */
    @Override
    public String getExpiration() {
        // Localized medium-style date made from the parsed expiration; null when no date was
        // parsed.
        return formattedExpire;
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.util.license.SBLicense#getDaysRemaining()
     */
    @Override
    public int getDaysRemaining() {
        return daysRemaining;
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.util.license.SBLicense#getVersion()
     */
    @Override
    public String getVersion() {
        return productVersion;
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.util.license.SBLicense#getLicensee()
     */
    @Override
    public String getLicensee() {
        return licensee;
    }

    public String getErrorString() {
        return errorString;
    }

    /**
     * Joins the fields with semicolons and adds each feature with a trailing semicolon, for
     * example N;7.1;never;L;chronicle;security; but N;7.1;never;L with no features.
     */
    private String getDataToVerify() {
        final StringBuilder s = new StringBuilder(128).append(productName).append(';')
                .append(productVersion).append(';').append(expires).append(';').append(licensee);

        if (features.size() > 0) {
            for (final Iterator<String> iter = features.iterator(); iter.hasNext();) {
                s.append(';').append(iter.next());
            }

            s.append(';');
        }

        return (s.toString());
    }

    /**
     * Verifies with SHA1withRSA against the public key built from pubKeyB64; any of the caught
     * exceptions is printed and gives false.
     */
    private boolean verifySignature(final byte[] sig, final String data)
    {
        try {
            final Signature ds = Signature.getInstance("SHA1withRSA");
            final byte[] pubKeyBytes = Base64.decode(pubKeyB64);
            final PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(pubKeyBytes));
            ds.initVerify(key);
            // getBytes uses the platform default charset, so the signed bytes of non-ASCII field
            // text depend on the platform.
            ds.update(data.getBytes());
            return (ds.verify(sig));
        } catch (final NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (final InvalidKeySpecException e2) {
            e2.printStackTrace();
        } catch (final InvalidKeyException e3) {
            e3.printStackTrace();
        } catch (final SignatureException e4) {
            System.out.println("SIG Verify Failed: " + e4.toString());
            e4.printStackTrace();
        }
        // Reached only through a caught exception; a signature that simply does not match already
        // returned false from verify.
        return false;
    }

    public boolean hasWarnings() {
        // True only when warningString is non-null and non-empty, which happens only for an
        // expired license that lists warn on expire.
        if (warningString != null && warningString.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public String getErrorMessage() {
        return errorString;
    }

    public String getWarningMessage() {
        return warningString;
    }


    // tests

    public static void main(final String[] args)
    {
        // Reads the license file named by args[0] and prints whether it is valid, its expiry, its
        // features and whether disk query tables are allowed.
        SBLicenseFile k = null;
        if (args.length < 1) {
            System.err
                    .println("Need args");
            return;
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-l")) {
                i++;
                final String s = args[i];

            } else if (args[i].equals("-p")) {
                i++;
                final String s = args[i];

            } else if (args[i].equals("-e")) {
                // -e takes no value
            } else if (args[i].equals("-x")) {
                i++;
                final String s = args[i];

            }
        }

        try {
            // A null version skips the version comparison, so only the signature and expiry decide
            // validity.
            k = new SBLicenseFile(new File(args[0]), null);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        System.out.println("  >" + (k.isValid() ? "valid" : "not valid: " + k.getErrorMessage()));
        System.out.println("Expires: " + k.expires + (k.daysRemaining < 0 ? "" : " (" + k.daysRemaining + " days remaining)"));
        System.out.println("Features: " + k.features);
        System.out.println("Has feature 'disk query tables'? " + k.allowFeature(DQT_FEATURE));

    }

    /**
     * Returns the file given to or found by the constructor, even when it could not be read.
     */
    public File getFile() {
        return licenseFile;
    }

}
