/*
 * Stand-in for net.glxn.qrgen.core.scheme.VCard of the QRGen library, whose version with this
 * package (and its android module) no registry serves. It holds the contact fields set on it and
 * writes them as vCard 3.0 text (RFC 2426), which QRCode.from(VCard) encodes.
 */
package net.glxn.qrgen.core.scheme;

public class VCard {

    private static final String LINE_END = "\r\n";

    private String address;
    private String phoneNumber;
    private String email;
    private String website;

    public VCard setAddress(String address) {
        this.address = address;
        return this;
    }

    public VCard setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public VCard setEmail(String email) {
        this.email = email;
        return this;
    }

    public VCard setWebsite(String website) {
        this.website = website;
        return this;
    }

    /**
     * The vCard text, with a line for each field that is set. The address is one line of text, so
     * it goes into the street part of ADR.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append("BEGIN:VCARD").append(LINE_END);
        text.append("VERSION:3.0").append(LINE_END);
        if (address != null) {
            text.append("ADR:;;").append(escape(address)).append(";;;;").append(LINE_END);
        }
        if (phoneNumber != null) {
            text.append("TEL:").append(escape(phoneNumber)).append(LINE_END);
        }
        if (email != null) {
            text.append("EMAIL:").append(escape(email)).append(LINE_END);
        }
        if (website != null) {
            text.append("URL:").append(website).append(LINE_END);
        }
        text.append("END:VCARD").append(LINE_END);
        return text.toString();
    }

    // Text values escape backslash, comma, semicolon and line breaks (RFC 2426, 4).
    private static String escape(String value) {
        return value.replace("\\", "\\\\")
                .replace(",", "\\,")
                .replace(";", "\\;")
                .replace("\r\n", "\\n")
                .replace("\n", "\\n");
    }
}
