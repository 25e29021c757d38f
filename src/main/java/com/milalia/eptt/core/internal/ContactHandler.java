package com.milalia.eptt.core.internal;

/**
 * The platform's contact book; the list cache has it process its work when asked.
 */
public interface ContactHandler extends Processor {
}
