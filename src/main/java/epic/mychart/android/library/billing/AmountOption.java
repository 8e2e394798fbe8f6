package epic.mychart.android.library.billing;

import java.math.BigDecimal;

/**
 * One choice of amount to pay: a named amount (amount due, balance, statement balance) or, with
 * no amount, the "other amount" that the user types.
 */
public class AmountOption
{
    private final String name;
    private final BigDecimal amount;

    public AmountOption(String name, BigDecimal amount)
    {
        this.name = name;
        this.amount = amount;
    }

    public AmountOption(String name)
    {
        this(name, null);
    }

    public String getName()
    {
        return name;
    }

    public BigDecimal getAmount()
    {
        return amount;
    }
}
