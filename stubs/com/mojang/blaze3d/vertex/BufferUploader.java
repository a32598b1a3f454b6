// Stand-in for Minecraft's BufferUploader: a finished mesh is released; nothing is drawn.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
