/*
 * The name is what SharedObjectSession adopts as its session name.
 */
package com.quanoria.uv.client;

/**
 * A remote shared object, known by its name.
 */
public interface ISharedObject {

    String getName();
}
