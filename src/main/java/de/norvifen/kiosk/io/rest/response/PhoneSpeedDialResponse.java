package de.norvifen.kiosk.io.rest.response;

/**
 * One speed dial as the phone settings provider hands it out: the name is already the one for the
 * current language. Color stays null when none is stored.
 */
public class PhoneSpeedDialResponse {
    private String name;
    private String number;
    private String icon;
    private String symbol;
    private Integer color;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }
}
