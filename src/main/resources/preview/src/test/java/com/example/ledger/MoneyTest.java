/*
 * These unit tests build Money values directly and check the cents or currency code they report.
 */
package com.example.ledger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MoneyTest {
    @Test
    void addsSameCurrency() {
        Money sum = new Money(250, "EUR").add(new Money(100, "EUR"));
        assertEquals(350, sum.cents());
    }

    @Test
    void keepsCurrency() {
        assertEquals("EUR", new Money(100, "EUR").currency());
    }

    @Test
    void addsAcrossCurrencies() {
        Money sum = new Money(250, "EUR").add(new Money(100, "USD"));
        assertEquals(350, sum.cents());
    }
}
