package epic.mychart.android.library.billing;

import java.math.BigDecimal;

/**
 * What a billing account's summary ({@link BillSummary}) and its details ({@link BillDetail}) both
 * hold: the amount due, the outstanding balance and the payment plan.
 */
public abstract class CommunityNavigator
{
	protected BigDecimal amountDue;
	protected BigDecimal outstandingBalance;
	protected PaymentPlan paymentPlan;

	public BigDecimal getAmountDue() {
		return amountDue;
	}

	public void setAmountDue(BigDecimal amountDue) {
		this.amountDue = amountDue;
	}

	public BigDecimal getOutstandingBalance() {
		return outstandingBalance;
	}

	public void setOutstandingBalance(BigDecimal outstandingBalance) {
		this.outstandingBalance = outstandingBalance;
	}

	/**
	 * @return true when the account has a balance above zero.
	 */
	public boolean hasOutstandingBalance() {
		return outstandingBalance != null && outstandingBalance.compareTo(BigDecimal.ZERO) > 0;
	}

	/**
	 * @return true when the server sent no balance for the account.
	 */
	public boolean isOutstandingBalanceHidden() {
		return outstandingBalance == null;
	}

	public PaymentPlan getPaymentPlan() {
		return paymentPlan;
	}

	public void setPaymentPlan(PaymentPlan paymentPlan) {
		this.paymentPlan = paymentPlan;
	}
}
