/*
 * Holds one symbol's data as immutable strings, exactly as received. Only the symbol, name and the
 * three quote fields can be read back.
 */
package ro.taltatec.mihail.stockio.models;

/**
 * A stock symbol as search lists it (the first six fields) and, on the watchlist, with its quote.
 */
public class Symbol {

    private final String symbol;
    private final String name;
    private final String exchange;
    private final String type;
    private final String exchangeDisplay;
    private final String typeDisplay;
    /**
     * The quote fields stay strings as received. GetSymbolsTask passes empty strings for all
     * three, because search results carry no quote.
     */
    private final String lastPrice;
    private final String change;
    private final String changeInPercent;

    /**
     * Arguments are positional, all Strings, so swapping two of them still compiles. Keep the
     * order above.
     */
    public Symbol(String symbol, String name, String exchange, String type, String exchangeDisplay,
                  String typeDisplay, String lastPrice, String change, String changeInPercent) {
        this.symbol = symbol;
        this.name = name;
        this.exchange = exchange;
        this.type = type;
        this.exchangeDisplay = exchangeDisplay;
        this.typeDisplay = typeDisplay;
        this.lastPrice = lastPrice;
        this.change = change;
        this.changeInPercent = changeInPercent;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getName() {
        return name;
    }

    public String getLastPrice() {
        return lastPrice;
    }

    public String getChange() {
        return change;
    }

    public String getChangeInPercent() {
        return changeInPercent;
    }
}
