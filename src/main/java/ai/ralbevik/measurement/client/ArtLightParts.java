/*
 * Holds the lookup data that DeviceEmission.draw uses to decide whether a baked quad of an item's
 * art texture is one of its indicator lights. Each Part pairs an art name and a state number with
 * an axis-aligned box, and a quad matches when all of its vertex positions fall inside that box.
 * Draw scans PARTS in array order and stops at the first entry whose name and box both match, so
 * an earlier entry wins if two could match the same quad.
 */
package ai.ralbevik.measurement.client;

final class ArtLightParts {
    /**
     * One light region: item is compared against the sprite path after its "art/" prefix, state
     * against the item's feedback state, and the six floats are inclusive minimum then maximum
     * corners of the box.
     */
    record Part(String item, int state, float x0, float y0, float z0, float x1, float y1, float z1) {
        /**
         * Treats the array as groups of eight ints per vertex and decodes the first three of each
         * group as float bits for x, y and z. It returns false on the first vertex outside the
         * box, and true for an empty array since no vertex fails.
         */
        boolean contains(int[] vertices) {
            for (int i = 0; i < vertices.length; i += 8) {
                float x = Float.intBitsToFloat(vertices[i]), y = Float.intBitsToFloat(vertices[i + 1]), z = Float.intBitsToFloat(vertices[i + 2]);
                if (x < x0 || x > x1 || y < y0 || y > y1 || z < z0 || z > z1) return false;
            }
            return true;
        }
    }

    /**
     * Entries with state 5 are not compared against feedback in draw; they only get a raised
     * minimum block light. Names repeat, so one item can own several entries, each with its own
     * state.
     */
    static final Part[] PARTS = {
            new Part("survey_pen", 2, .47890425f, .44140425f, .46523237f, .5015645f, .46640825f, .47070512f),
            new Part("survey_pen", 2, .47890425f, .0640605f, .44140425f, .5015645f, .06953325f, .46640825f),
            new Part("survey_pen", 1, .47890425f, .5117167f, .46523237f, .5015645f, .53672075f, .47070512f),
            new Part("survey_pen", 1, .47890425f, .0640605f, .5117167f, .5015645f, .06953325f, .53672075f),
            new Part("survey_pen", 3, .47890425f, .5820292f, .46523237f, .5015645f, .60703325f, .47070512f),
            new Part("survey_pen", 3, .47890425f, .0640605f, .5820292f, .5015645f, .06953325f, .60703325f),
            new Part("field_radio", 2, .556373f, .30491987f, .41509175f, .5776895f, .32692388f, .42472076f),
            new Part("field_radio", 2, .556373f, .1601855f, .30491987f, .5776895f, .1698145f, .32692388f),
            new Part("field_radio", 1, .556373f, .36335737f, .41509175f, .5776895f, .38536137f, .42472076f),
            new Part("field_radio", 1, .556373f, .1601855f, .36335737f, .5776895f, .1698145f, .38536137f),
            new Part("field_radio", 3, .556373f, .42179486f, .41509175f, .5776895f, .44379887f, .42472076f),
            new Part("field_radio", 3, .556373f, .1601855f, .42179486f, .5776895f, .1698145f, .44379887f),
            new Part("map_tablet", 5, .261123f, .38177925f, .425248f, .6958145f, .67590827f, .42728326f),
            new Part("map_tablet", 5, .261123f, .15640426f, .38177925f, .6958145f, .1584395f, .67590827f),
            new Part("map_tablet", 2, .7315605f, .45977926f, .4163105f, .7575645f, .48740825f, .4276895f),
            new Part("map_tablet", 2, .7315605f, .155998f, .45977926f, .7575645f, .167377f, .48740825f),
            new Part("map_tablet", 1, .7315605f, .5239667f, .4163105f, .7575645f, .55159575f, .4276895f),
            new Part("map_tablet", 1, .7315605f, .155998f, .5239667f, .7575645f, .167377f, .55159575f),
            new Part("map_tablet", 3, .7315605f, .58815426f, .4163105f, .7575645f, .6157833f, .4276895f),
            new Part("map_tablet", 3, .7315605f, .155998f, .58815426f, .7575645f, .167377f, .6157833f),
    };

    /**
     * Twenty-four rows of eight floats each; the rows fall into six runs of four that share the
     * same last three values, each a unit value on a single axis.
     */
    static final float[][] LAMP = {
        {1.660625f,1.4625f,.56485f,.7383008f,.31248048f,.0f,.0f,-1f},
        {1.538750f,1.4625f,.56485f,.74216795f,.31248048f,.0f,.0f,-1f},
        {1.538750f,1.471875f,.56485f,.74216795f,.30861327f,.0f,.0f,-1f},
        {1.660625f,1.471875f,.56485f,.7383008f,.30861327f,.0f,.0f,-1f},
        {1.538750f,1.4625f,.66765f,.7461133f,.31248048f,.0f,.0f,1f},
        {1.660625f,1.4625f,.66765f,.74998045f,.31248048f,.0f,.0f,1f},
        {1.660625f,1.471875f,.66765f,.74998045f,.30861327f,.0f,.0f,1f},
        {1.538750f,1.471875f,.66765f,.7461133f,.30861327f,.0f,.0f,1f},
        {1.660625f,1.472025f,.565f,.7539258f,.30861327f,.0f,1f,.0f},
        {1.538750f,1.472025f,.565f,.75779295f,.30861327f,.0f,1f,.0f},
        {1.538750f,1.472025f,.6675f,.75779295f,.31248048f,.0f,1f,.0f},
        {1.660625f,1.472025f,.6675f,.7539258f,.31248048f,.0f,1f,.0f},
        {1.660625f,1.462350f,.6675f,.7617383f,.31248048f,-.0f,-1f,.0f},
        {1.538750f,1.462350f,.6675f,.76560545f,.31248048f,-.0f,-1f,.0f},
        {1.538750f,1.462350f,.565f,.76560545f,.30861327f,-.0f,-1f,.0f},
        {1.660625f,1.462350f,.565f,.7617383f,.30861327f,-.0f,-1f,.0f},
        {1.660775f,1.4625f,.6675f,.7695508f,.31248048f,1f,.0f,.0f},
        {1.660775f,1.4625f,.565f,.77341795f,.31248048f,1f,.0f,.0f},
        {1.660775f,1.471875f,.565f,.77341795f,.30861327f,1f,.0f,.0f},
        {1.660775f,1.471875f,.6675f,.7695508f,.30861327f,1f,.0f,.0f},
        {1.538600f,1.4625f,.565f,.7773633f,.31248048f,-1f,.0f,.0f},
        {1.538600f,1.4625f,.6675f,.78123045f,.31248048f,-1f,.0f,.0f},
        {1.538600f,1.471875f,.6675f,.78123045f,.30861327f,-1f,.0f,.0f},
        {1.538600f,1.471875f,.565f,.7773633f,.30861327f,-1f,.0f,.0f},
    };
}
