/*
 * Holds one order from the history as immutable values and derives its money total from amount and
 * price.
 */
package ro.taltatec.mihail.stockio.models;

/**
 * One order from the user's history: sign is negative for money spent (a buy) and positive for
 * money received (a sell).
 */
public class Transaction {

    private final String action;
    private final String symbol;
    private final int sign;
    /**
     * Boxed from the int parameter, so it is never null here.
     */
    private final Integer amount;
    private final double price;
    private final long createdAt;

    public Transaction(String action, String symbol, int sign, int amount, double price, long createdAt) {
        this.action = action;
        this.symbol = symbol;
        this.sign = sign;
        this.amount = amount;
        this.price = price;
        this.createdAt = createdAt;
    }

    public String getAction() {
        return action;
    }

    public String getSymbol() {
        return symbol;
    }

    public int getSign() {
        return sign;
    }

    public Integer getAmount() {
        return amount;
    }

    /**
     * The money the order moved: amount times the price of one share.
     */
    public double getTotal() {
        // sign is not applied here. For amount 3 at price 118.32 this gives 354.96, whether the
        // order was a buy or a sell.
        return amount * price;
    }
}
