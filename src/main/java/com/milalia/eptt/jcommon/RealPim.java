package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.internal.ContactHandler;

/**
 * ContactHandler with no behavior: process and the contact methods all do nothing.
 */
public final class RealPim implements ContactHandler {

    @Override
    public void process(){
    } 

    public void addContact (final String name, final String address, final String personalGroup, final String email) {
    }

    public void removeContact (final String name) {
    }
}
