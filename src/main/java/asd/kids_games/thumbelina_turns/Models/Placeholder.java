package asd.kids_games.thumbelina_turns.Models;

import app.render.Mesh;

/**
 * Placeholder art for a model whose mesh is missing: one solid box standing on z = 0, or a flat
 * square in z = 0 when flat, centred on the origin and edge units wide. Built the way the exported
 * meshes build their containers.
 */
public class Placeholder extends Mesh {
    private final float edge;
    private final boolean flat;

    protected Placeholder(float edge, boolean flat) {
        this.edge = edge;
        this.flat = flat;
    }

    @Override
    public void createArrays() {
        if (flat) {
            // Texture v runs down the square, as bitmaps do, so text reads upright on the UI quad.
            add(0, -1000, -1000, 0, 1000, -1000, 0, 1000, 1000, 0, -1000, 1000, 0);
            add(1, 0, 0, 1);
            add(2, 0, 1024, 1024, 1024, 1024, 0, 0, 0);
            quad(0, 1, 2, 3, 0, true);
        } else {
            // Corner i has x from bit 0, y from bit 1 and z from bit 2.
            short[] corners = new short[24];
            for (int i = 0; i < 8; i++) {
                // Example: i = 5 (binary 101) gives x 1000, y -1000, z 2000.
                corners[i * 3] = (short) ((i & 1) != 0 ? 1000 : -1000);
                corners[i * 3 + 1] = (short) ((i & 2) != 0 ? 1000 : -1000);
                corners[i * 3 + 2] = (short) ((i & 4) != 0 ? 2000 : 0);
            }
            add(0, corners);
            // Six normals in face order: -x, +x, -y, +y, -z, +z. Each quad picks one by its normal
            // index, 0 to 5.
            add(1, -1, 0, 0, 1, 0, 0, 0, -1, 0, 0, 1, 0, 0, 0, -1, 0, 0, 1);
            // Texture corners 0 to 3, in the order quad uses when texByVertex is false.
            add(2, 0, 0, 1024, 0, 1024, 1024, 0, 1024);
            // Faces wind counter-clockwise seen from outside: -x, +x, -y, +y, -z, +z.
            quad(0, 4, 6, 2, 0, false);
            quad(1, 3, 7, 5, 1, false);
            quad(0, 1, 5, 4, 2, false);
            quad(2, 6, 7, 3, 3, false);
            quad(0, 2, 3, 1, 4, false);
            quad(4, 5, 7, 6, 5, false);
        }
        // The stored shorts span 2000, so the mesh is edge units wide.
        containersScale = 2000 / edge;
        // Runs last, after every container and containersScale are set.
        super.createArrays();
    }

    private void add(int type, int... values) {
        short[] val = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps only the low 16 bits. Every value passed here lies within ±2000.
            val[i] = (short) values[i];
        }
        add(type, val);
    }

    private void add(int type, short[] val) {
        VertexContainer container = new VertexContainer();
        container.type = type;
        container.val = val;
        containers.add(container);
    }

    /**
     * Two triangles a-b-c and a-c-d, all with one normal. The texture corners follow the vertices
     * when texByVertex is set, otherwise they run 0 to 3.
     */
    private void quad(int a, int b, int c, int d, int normal, boolean texByVertex) {
        // In the flat square, vertex indices 0 to 3 are also its texture indices.
        int[] tex = texByVertex ? new int[]{a, b, c, d} : new int[]{0, 1, 2, 3};
        triangle(a, b, c, normal, tex[0], tex[1], tex[2]);
        triangle(a, c, d, normal, tex[0], tex[2], tex[3]);
    }

    private void triangle(int v1, int v2, int v3, int normal, int t1, int t2, int t3) {
        TrianglesContainer triangles = new TrianglesContainer();
        // Layout: three vertex indices, then three normal indices, then three texture indices.
        triangles.val = new short[]{(short) v1, (short) v2, (short) v3, (short) normal, (short) normal,
                (short) normal, (short) t1, (short) t2, (short) t3};
        trianglesContainers.add(triangles);
    }
}
