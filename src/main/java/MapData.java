import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MapData {
    private int mapId;

    public byte[][] tiles;
    public int[] groupIds;
    public int[] groupXs;

    public int[] groupYs;
    public int[] groupCounts;

    public MapGroup[] groups;

    public int[] regionIds;
    public int[] regionXs;
    public int[] regionYs;

    public int[] regionWs;
    public int[] regionHs;

    public int[] regionFlags;
    public int[] regionExtras;

    private MapData() {
    }

    /**
     * The resource path comes from the id, e.g. id 3 reads /map/m3.txt. On an IOException the
     * stack trace is printed and the partly filled object is still returned.
     */
    public static MapData loadMap(int mapId) {
        MapData mapData = new MapData();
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

    /**
     * The stream is read strictly in this order: a UTF string that is discarded, the tile grid,
     * group instances, groups, then regions. Reading any field out of order shifts every later
     * value.
     */
    private void readData(InputStream inputStream) throws IOException {
        DataInputStream dis = new DataInputStream(inputStream);
        dis.readUTF(); // skipped

        //read tiles
        tiles = new byte[dis.readInt()][dis.readInt()];
        for (int r = 0; r < tiles.length; r++) {
            for (int c = 0; c < tiles[r].length; c++) {
                tiles[r][c] = dis.readByte();
            }
        }

        //read group map block instance
        int count = dis.readInt();
        groupIds = new int[count];
        groupXs = new int[count];
        groupYs = new int[count];
        for (int i = 0; i < count; i++) {
            groupIds[i] = dis.readInt();
            groupXs[i] = dis.readInt();
            groupYs[i] = dis.readInt();
        }

        //read group
        count = dis.readInt();
        groups = new MapGroup[count];
        groupCounts = new int[count];
        for (int i = 0; i < count; i++) {
            MapGroup group = new MapGroup();
            // The count comes before the group's own fields in each record.
            groupCounts[i] = dis.readInt();
            group.kind = dis.readInt();
            group.row = dis.readInt();
            group.col = dis.readInt();
            group.width = dis.readInt();
            group.height = dis.readInt();
            group.offsetX = dis.readInt();
            group.offsetY = dis.readInt();

            int number = dis.readInt();
            for (int j = 0; j < number; j++) {
                MapOption mapOption = new MapOption();
                mapOption.flag = dis.readBoolean();
                // Each option holds n2 triples of int value, UTF name and UTF hint, so its three
                // vectors always stay the same length.
                int n2 = dis.readInt();

                for (int k = 0; k < n2; k++) {
                    mapOption.values.addElement(new Integer(dis.readInt()));
                    mapOption.names.addElement(dis.readUTF());
                    mapOption.hints.addElement(dis.readUTF());
                }

                group.cells.addElement(mapOption);
            }

            groups[i] = group;
        }

        // Each region is seven ints in this order, stored in parallel arrays that share one index.
        count = dis.readInt();
        regionIds = new int[count];
        regionXs = new int[count];
        regionYs = new int[count];
        regionWs = new int[count];
        regionHs = new int[count];
        regionFlags = new int[count];
        regionExtras = new int[count];
        for (int i = 0; i < count; i++) {
            regionIds[i] = dis.readInt();
            regionXs[i] = dis.readInt();
            regionYs[i] = dis.readInt();
            regionWs[i] = dis.readInt();
            regionHs[i] = dis.readInt();
            regionFlags[i] = dis.readInt();
            regionExtras[i] = dis.readInt();
        }
        
    }


}
