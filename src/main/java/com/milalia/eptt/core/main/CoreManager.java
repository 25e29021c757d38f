package com.milalia.eptt.core.main;

import com.milalia.eptt.core.events.EventQueue;

/**
 * The engine's centre: ClientFactory.createClient builds it, and it creates and wires the engine.
 */
public class CoreManager {
    /**
     * Starts the engine with an applied configuration. EventQueue.flush keeps the last one queued.
     */
    public abstract static class StartWithConfigTask extends EventQueue.Event {
    }
}
