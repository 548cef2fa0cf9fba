// Stand-in for Minecraft's MatrixStack (class_4587). Models here are built in entity space, so
// the stack carries no transform.
package net.minecraft;

public final class class_4587 {
}
