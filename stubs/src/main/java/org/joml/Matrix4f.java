// Stand-in for JOML (as used by Minecraft 1.20.1): not the library's code.
package org.joml;

public class Matrix4f {
}
