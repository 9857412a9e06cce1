/*
 * Money holds an immutable amount as a whole number of cents with a currency code. add returns a
 * new Money and refuses to combine two different codes.
 */
package com.example.ledger;

/** An amount of money in one currency, in cents. */
public final class Money {
    private final long cents;
    private final String currency;

    public Money(long cents, String currency) {
        this.cents = cents;
        this.currency = currency;
    }

    public Money add(Money other) {
        // The codes are compared with equals, so a null currency on this side throws
        // NullPointerException before the mismatch check can run.
        if (!currency.equals(other.currency)) {
            throw new IllegalArgumentException("currency mismatch: " + currency + " vs " + other.currency);
        }
        return new Money(cents + other.cents, currency);
    }

    public long cents() {
        return cents;
    }

    public String currency() {
        return currency;
    }
}
