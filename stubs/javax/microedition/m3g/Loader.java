/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class Loader, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads uncompressed M3G files with the object types Header, Appearance, Background, Group,
 * Image2D, TriangleStripArray, Mesh, Texture2D, VertexArray, VertexBuffer and World.
 */
public class Loader {

    private static final byte[] FILE_ID = {
        (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};

    private byte[] data;
    private int pos;
    /** Index 0 is null, index 1 the header (FILE_ID stands for it), then objects in file order. */
    private Vector objects = new Vector();
    /** Objects that no other object has referenced so far. */
    private Vector roots = new Vector();

    private Loader() {
    }

    /** Loads an M3G file from the class path and returns its root-level objects. */
    public static Object3D[] load(String name) throws IOException {
        // Every name is read only as a class path resource here. The JSR 184 Loader takes a URI
        // and also accepts PNG files, which fail this stub's file identifier check.
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Resource not found: " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        Loader loader = new Loader();
        loader.data = out.toByteArray();
        try {
            loader.parse();
        } catch (RuntimeException e) {
            throw new IOException("Invalid M3G data in " + name + ": " + e);
        }
        Object3D[] result = new Object3D[loader.roots.size()];
        loader.roots.copyInto(result);
        return result;
    }

    private void parse() throws IOException {
        for (int i = 0; i < FILE_ID.length; i++) {
            if (data[i] != FILE_ID[i]) {
                throw new IOException("Not an M3G file");
            }
        }
        pos = FILE_ID.length;
        objects.addElement(null);
        while (pos < data.length) {
            int start = pos;
            int scheme = u8();
            int end = start + u32() - 4;
            int length = u32();
            if (scheme != 0) {
                // JSR 184 sections may be zlib-compressed, and the real Loader inflates them. This
                // stub throws for any compression scheme other than 0.
                throw new IOException("Compressed sections are not supported");
            }
            if (length != end - pos) {
                throw new IOException("Section lengths do not match");
            }
            int first = pos;
            pos = end;
            if (u32() != adler32(start, end)) {
                throw new IOException("Section checksum does not match");
            }
            pos = first;
            while (pos < end) {
                int type = u8();
                int objectLength = u32();
                int objectEnd = pos + objectLength;
                if ((type == 0) != (objects.size() == 1)) {
                    throw new IOException("The header must be the first object");
                }
                Object o = object(type);
                if (pos != objectEnd) {
                    throw new IOException("Object data does not match its length");
                }
                objects.addElement(o);
                if (o instanceof Object3D) {
                    roots.addElement(o);
                }
            }
            if (pos != end) {
                throw new IOException("Objects overrun their section");
            }
            pos = end + 4;
        }
        if (objects.size() < 2) {
            throw new IOException("No header object");
        }
    }

    private Object object(int type) throws IOException {
        switch (type) {
        case 0:
            // JSR 184 allows external references, which the real Loader resolves. Here a set
            // external-references flag throws, as does any version other than 1.0.
            if (u8() != 1 || u8() != 0 || bool()) {
                throw new IOException("Unsupported version or external references");
            }
            if (u32() != data.length) {
                throw new IOException("TotalFileSize does not match");
            }
            u32(); // ApproximateContentSize
            while (u8() != 0) {
                // AuthoringField, a null-terminated UTF-8 string
            }
            return FILE_ID;
        case 3:
            Appearance appearance = new Appearance();
            object3D(appearance);
            u8(); // layer
            appearance.setCompositingMode((CompositingMode) ref());
            // Fog and Material load in JSR 184, but here a nonzero reference to either throws.
            none(); // fog
            appearance.setPolygonMode((PolygonMode) ref());
            none(); // material
            int textures = u32();
            for (int i = 0; i < textures; i++) {
                appearance.setTexture(i, (Texture2D) ref());
            }
            return appearance;
        case 4:
            Background background = new Background();
            object3D(background);
            background.setColor(rgba());
            background.setImage((Image2D) ref());
            background.setImageMode(u8(), u8());
            background.setCrop(u32(), u32(), u32(), u32());
            bool(); // depthClearEnabled
            bool(); // colorClearEnabled
            return background;
        case 9:
            Group group = new Group();
            group(group);
            return group;
        case 10:
            Image2D image = new Image2D();
            object3D(image);
            image.format = u8();
            boolean mutable = bool();
            image.width = u32();
            image.height = u32();
            if (!mutable) {
                // The pixel data is skipped, so this Image2D keeps only its format and size, while
                // a JSR 184 Image2D holds the pixels.
                skip(u32()); // palette
                skip(u32()); // pixels
            }
            return image;
        case 11:
            TriangleStripArray strips = new TriangleStripArray();
            object3D(strips);
            int encoding = u8();
            if ((encoding & 0x7F) > 2) {
                throw new IOException("Unknown index encoding " + encoding);
            }
            // Encodings 0/128 use UInt32, 1/129 Byte and 2/130 UInt16.
            int size = (encoding & 0x7F) == 0 ? 4 : encoding & 0x7F;
            int startIndex = 0;
            int[] indices = null;
            if (encoding < 128) {
                startIndex = uint(size);
            } else {
                indices = new int[u32()];
                for (int i = 0; i < indices.length; i++) {
                    indices[i] = uint(size);
                }
            }
            strips.stripLengths = new int[u32()];
            int total = 0;
            for (int i = 0; i < strips.stripLengths.length; i++) {
                strips.stripLengths[i] = u32();
                total += strips.stripLengths[i];
            }
            if (indices == null) {
                indices = new int[total];
                for (int i = 0; i < total; i++) {
                    indices[i] = startIndex + i;
                }
            }
            strips.indices = indices;
            return strips;
        case 14:
            Mesh mesh = new Mesh();
            node(mesh);
            VertexBuffer vertices = (VertexBuffer) ref();
            IndexBuffer[] submeshes = new IndexBuffer[u32()];
            Appearance[] appearances = new Appearance[submeshes.length];
            for (int i = 0; i < submeshes.length; i++) {
                submeshes[i] = (IndexBuffer) ref();
                appearances[i] = (Appearance) ref();
            }
            mesh.init(vertices, submeshes, appearances);
            return mesh;
        case 17:
            Texture2D texture = new Texture2D();
            transformable(texture);
            texture.setImage((Image2D) ref());
            skip(3); // blendColor, not kept
            texture.setBlending(u8());
            texture.setWrapping(u8(), u8());
            texture.setFiltering(u8(), u8());
            return texture;
        case 20:
            VertexArray array = new VertexArray();
            object3D(array);
            array.componentSize = u8();
            array.componentCount = u8();
            int arrayEncoding = u8();
            if (array.componentSize < 1 || array.componentSize > 2 || arrayEncoding > 1) {
                throw new IOException("Unsupported vertex array format");
            }
            array.values = new short[u16() * array.componentCount];
            for (int i = 0; i < array.values.length; i++) {
                int value = uint(array.componentSize);
                if (arrayEncoding == 1 && i >= array.componentCount) {
                    value += array.values[i - array.componentCount];
                }
                array.values[i] = array.componentSize == 1 ? (byte) value : (short) value;
            }
            return array;
        case 21:
            VertexBuffer buffer = new VertexBuffer();
            object3D(buffer);
            skip(4); // defaultColor, not kept
            buffer.positions = (VertexArray) ref();
            skip(16); // positionBias and positionScale, not kept
            buffer.normals = (VertexArray) ref();
            buffer.colors = (VertexArray) ref();
            int texCoordArrays = u32();
            for (int i = 0; i < texCoordArrays; i++) {
                buffer.setTexCoords(i, (VertexArray) ref(), 1, null);
                skip(16); // texCoordBias and texCoordScale, not kept
            }
            return buffer;
        case 22:
            World world = new World();
            group(world);
            world.setActiveCamera((Camera) ref());
            world.setBackground((Background) ref());
            return world;
        // Types not handled above, such as Camera, Light and Material, are read by the JSR 184
        // Loader but throw here.
        default:
            throw new IOException("Unsupported object type " + type);
        }
    }

    private void object3D(Object3D o) throws IOException {
        o.userID = u32();
        if (u32() != 0) {
            // The JSR 184 Loader reads animation tracks, but this stub throws when an object lists
            // any.
            throw new IOException("Animation tracks are not supported");
        }
        int parameters = u32();
        for (int i = 0; i < parameters; i++) {
            u32(); // parameterID
            skip(u32()); // parameterValue, not kept
        }
    }

    private void transformable(Transformable t) throws IOException {
        object3D(t);
        if (bool()) {
            t.setTranslation(f32(), f32(), f32());
            t.scale(f32(), f32(), f32());
            t.setOrientation(f32(), f32(), f32(), f32());
        }
        if (bool()) {
            // JSR 184 allows a general 4x4 transform and loads it, but here one throws.
            throw new IOException("General transforms are not supported");
        }
    }

    private void node(Node node) throws IOException {
        transformable(node);
        bool(); // enableRendering
        bool(); // enablePicking
        u8(); // alphaFactor
        u32(); // scope
        if (bool()) {
            u8(); // zTarget
            u8(); // yTarget
            u32(); // zReference, not kept
            u32(); // yReference, not kept
        }
    }

    private void group(Group group) throws IOException {
        node(group);
        int children = u32();
        for (int i = 0; i < children; i++) {
            group.addChild((Node) ref());
        }
    }

    /** Reads an ObjectIndex; the object it names is no longer root-level. */
    private Object3D ref() throws IOException {
        Object3D o = (Object3D) objects.elementAt(u32());
        roots.removeElement(o);
        return o;
    }

    /** Reads an ObjectIndex that must be 0, for object types not supported here. */
    private void none() throws IOException {
        if (ref() != null) {
            throw new IOException("Unsupported object reference");
        }
    }

    private void skip(int n) {
        pos += n;
    }

    private int uint(int size) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            value |= (data[pos++] & 0xFF) << (8 * i);
        }
        return value;
    }

    private int u8() {
        return uint(1);
    }

    private int u16() {
        return uint(2);
    }

    private int u32() {
        return uint(4);
    }

    private float f32() {
        return Float.intBitsToFloat(u32());
    }

    private boolean bool() throws IOException {
        int b = u8();
        if (b > 1) {
            throw new IOException("Invalid Boolean " + b);
        }
        return b == 1;
    }

    /** Reads a ColorRGBA as 0xAARRGGBB. */
    private int rgba() {
        int rgb = uint(3);
        return (u8() << 24) | ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | (rgb >>> 16);
    }

    private int adler32(int from, int to) {
        int a = 1;
        int b = 0;
        for (int i = from; i < to; i++) {
            a = (a + (data[i] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        return (b << 16) | a;
    }
}
