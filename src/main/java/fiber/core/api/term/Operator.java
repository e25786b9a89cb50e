package fiber.core.api.term;

/**
 * The binary operators of the expression language, with their FML symbols.
 */
public enum Operator
{
    EQ("=="), NE("!="), LT("<"), LE("<="), GT(">"), GE(">="), LIKE("like"), AND("and"), OR("or");

    private final String symbol;

    Operator(String symbol)
    {
        this.symbol = symbol;
    }

    public String getSymbol()
    {
        return symbol;
    }
}
