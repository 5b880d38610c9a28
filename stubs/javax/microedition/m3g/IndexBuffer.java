/*
 * Stand-in for JSR 184 (Mobile 3D Graphics): how vertices join into triangles.
 */
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {}
