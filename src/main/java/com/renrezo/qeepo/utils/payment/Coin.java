/*
 * Holds one coin package offered for purchase: coin count, price, currency, a display name and a
 * checked flag used by the list adapter. Each constructor sets count and price plus at most one of
 * checked or currency, so currency stays null and checked stays false unless set later; name is
 * set only through setName.
 */
package com.renrezo.qeepo.utils.payment;

public class Coin {
    private String name;
    private int numberOfCoins;
    private double price;
    /**
     * Checked option
     */
    private boolean checked;

    private String currency;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getNumberOfCoins() {
        return numberOfCoins;
    }

    public void setNumberOfCoins(int numberOfCoins) {
        this.numberOfCoins = numberOfCoins;
    }

    public double getPrice() {
        return price;
    }

    /**
     * The int argument is widened to the double field, so a price such as 9.5 can only come from a
     * constructor.
     */
    public void setPrice(int price) {
        this.price = price;
    }

    public Coin(int cnumberOfCoins, double price) {
        this.numberOfCoins = cnumberOfCoins;
        this.price = price;
    }

    public Coin(int cnumberOfCoins, double price, boolean bchecked) {
        this.numberOfCoins = cnumberOfCoins;
        this.price = price;
        this.checked = bchecked;
    }
    public Coin(int cnumberOfCoins, double price, String ccurrency) {
        this.numberOfCoins = cnumberOfCoins;
        this.price = price;
        this.currency = ccurrency;
    }
}
