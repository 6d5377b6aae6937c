package com.mividex;

import static org.junit.Assert.assertEquals;

import com.mividex.ui.MyOrderActivity;

import nl.mividex.lib.app.MyOrder;

import org.junit.Test;

public class AccountTest extends AppTestBase {

    @Test
    public void logInWithEmailCode() {
        server().addUser("anna@example.com", "+31611111111", "Anna", "Jansen");
        MyOrderActivity home = startHome();
        logIn(home, "anna@example.com");
        assertEquals("anna@example.com", MyOrder.getInstance().getEmailAddress());
    }
}
