/*
 * Parses a binary map resource into public parallel arrays of tiles, placed objects, dialogue
 * groups and regions. loadMap builds the resource path from the map id, opens it from the
 * classpath and hands the stream to readData. readData reads everything through one
 * DataInputStream in a fixed order: a leading string it discards, the tile grid, object records,
 * group records with nested options and lines, then region records. An IOException is printed and
 * the MapData is still returned, holding whatever arrays were assigned before the failure.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MapData {
    private int mapId;

    /**
     * Indexed [row][column]: Java evaluates array dimensions left to right, so the first int read
     * is the row count and the second is the column count, and bytes follow row by row.
     */
    public byte[][] tiles;
    /**
     * objectImageIds, objectXs and objectYs share one length and index, one entry per object
     * record.
     */
    public int[] objectImageIds;
    public int[] objectXs;

    public int[] objectYs;
    /**
     * Parallel to groups: groupImageIds[i] belongs to groups[i].
     */
    public int[] groupImageIds;

    public MapGroup[] groups;

    /**
     * The seven region arrays are parallel, one index per region record.
     */
    public int[] regionMapIds;
    public int[] regionArriveXs;
    public int[] regionArriveYs;

    public int[] regionLefts;
    public int[] regionTops;

    public int[] regionWidths;
    public int[] regionHeights;

    /**
     * Instances come only from loadMap, which fills every field through readData.
     */
    private MapData() {
    }

    public static MapData loadMap(int mapId) {
        MapData mapData = new MapData();
        // For example, mapId 3 gives "/map/m3.txt"; the leading slash makes getResourceAsStream
        // resolve from the classpath root rather than from the class's package.
        String mapFileName = new StringBuffer().append("/map/m").append(mapId).append(".txt").toString();
        mapData.mapId = mapId;
        InputStream is = mapData.getClass().getResourceAsStream(mapFileName);
        try {
            mapData.readData(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        return mapData;
    }

    private void readData(InputStream inputStream) throws IOException {
        DataInputStream dis = new DataInputStream(inputStream);
        // The string is read only to move past it, so the following ints line up with the tile
        // header.
        dis.readUTF(); // skipped

        //read tiles
        tiles = new byte[dis.readInt()][dis.readInt()];
        for (int r = 0; r < tiles.length; r++) {
            for (int c = 0; c < tiles[r].length; c++) {
                tiles[r][c] = dis.readByte();
            }
        }

        //read map objects
        int count = dis.readInt();
        // One count sizes all three object arrays; a count of zero leaves them empty and the loop
        // reads nothing.
        objectImageIds = new int[count];
        objectXs = new int[count];
        objectYs = new int[count];
        for (int i = 0; i < count; i++) {
            objectImageIds[i] = dis.readInt();
            objectXs[i] = dis.readInt();
            objectYs[i] = dis.readInt();
        }

        //read group
        count = dis.readInt();
        groups = new MapGroup[count];
        groupImageIds = new int[count];
        for (int i = 0; i < count; i++) {
            MapGroup group = new MapGroup();
            // The image id comes before the group's own fields in each record.
            groupImageIds[i] = dis.readInt();
            group.kind = dis.readInt();
            group.col = dis.readInt();
            group.row = dis.readInt();
            group.left = dis.readInt();
            group.top = dis.readInt();
            group.width = dis.readInt();
            group.height = dis.readInt();

            // Options are appended in stream order, so option j of a group is element j of its
            // options vector.
            int optionCount = dis.readInt();
            for (int j = 0; j < optionCount; j++) {
                MapOption mapOption = new MapOption();
                mapOption.touch = dis.readBoolean();
                // Each option holds lineCount triples of int face, UTF name and UTF text, so its
                // three vectors always stay the same length.
                int lineCount = dis.readInt();

                for (int k = 0; k < lineCount; k++) {
                    // Vector holds objects, so each face int is boxed in an Integer.
                    mapOption.faces.addElement(new Integer(dis.readInt()));
                    mapOption.names.addElement(dis.readUTF());
                    mapOption.texts.addElement(dis.readUTF());
                }

                group.options.addElement(mapOption);
            }

            groups[i] = group;
        }

        // Each region record is seven ints in the order read below; for example, a count of 2
        // consumes 14 ints.
        count = dis.readInt();
        regionMapIds = new int[count];
        regionArriveXs = new int[count];
        regionArriveYs = new int[count];
        regionLefts = new int[count];
        regionTops = new int[count];
        regionWidths = new int[count];
        regionHeights = new int[count];
        for (int i = 0; i < count; i++) {
            regionMapIds[i] = dis.readInt();
            regionArriveXs[i] = dis.readInt();
            regionArriveYs[i] = dis.readInt();
            regionLefts[i] = dis.readInt();
            regionTops[i] = dis.readInt();
            regionWidths[i] = dis.readInt();
            regionHeights[i] = dis.readInt();
        }
        
    }


}
