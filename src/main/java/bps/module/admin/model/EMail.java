package bps.module.admin.model;

import lombok.Getter;
import lombok.Setter;

/**
 * An HTML mail to one recipient. {@code htmlText} is HTML already; {@code header} is plain text shown
 * above it. {@code tableAfterText} puts the details table after the text instead of before it.
 */
@Getter
@Setter
public class EMail {

    private String to;
    private String subject;
    private String htmlText;
    private String header;
    private boolean tableAfterText;

    public EMail() {
    }

    public EMail(String to, String subject, String htmlText) {
        this.to = to;
        this.subject = subject;
        this.htmlText = htmlText;
    }
}
