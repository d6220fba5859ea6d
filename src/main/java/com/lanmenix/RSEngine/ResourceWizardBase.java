package com.lanmenix.RSEngine;

/**
 * Sets up the game's resources for a store.
 */
public abstract class ResourceWizardBase {
}
