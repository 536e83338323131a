/*
 * Holds two kinds of static data and no behaviour: int arrays of id numbers, and int fields whose
 * values are positions within those arrays. A field is tied to its array only by its name, so
 * nothing at run time links them. For example, styleable10[styleable10Index1] reads 16842901, and
 * styleable76[styleable76Index74] reads 2130969986, the last of that array's 75 entries. Every
 * array lists its ids in strictly ascending order. Inserting or removing an id therefore shifts
 * every later position, and each index field at or past that point must be renumbered by hand. The
 * class has no instance state and cannot be instantiated directly, so all access is static.
 */
package unnamed;

/**
 * Styleable attribute id arrays and the attribute indices into them.
 * Each styleableNNIndexK field holds the position K of an attribute in the array styleableNN.
 */
public abstract class ResourceIds
{

    /**
     * Holds 10, so styleable04[styleable04Index10] reads the eleventh entry, 2130968678. Fields
     * for different arrays are interleaved in declaration order, so their order says nothing about
     * grouping. No initializer here reads another field, so the fields can be reordered without
     * changing any value. These are plain static ints, not final, so they are not constant
     * expressions and cannot serve as switch case labels.
     */
    public static int styleable04Index10 = 10;
    /**
     * Position 1 of the 44-entry styleable10, whose entry there is 16842901. Valid positions for
     * that array run from 0 to 43, and styleable10Index43 is its last.
     */
    public static int styleable10Index1 = 1;
    /**
     * Points at the last of styleable38's eight entries, 2130969918. Any higher value would throw
     * ArrayIndexOutOfBoundsException when used on that array.
     */
    public static int styleable38Index7 = 7;
    /**
     * styleable56 has 38 entries, so positions run from 0 to 37. Position 21 there holds
     * 2130969367.
     */
    public static int styleable56Index21 = 21;
    /**
     * In styleable68, positions 0 to 5 hold the six lower-range ids and position 6 is the first
     * higher one, 2130968784, which this field selects.
     */
    public static int styleable68Index6 = 6;
    /**
     * Position 17 of styleable76 is 2130968732, the last entry of the run 2130968722 to 2130968732
     * that begins at position 7.
     */
    public static int styleable76Index17 = 17;
    /**
     * Reads 2130969948 from styleable76. The pair 2130969867 and 2130969878 sits just before, at
     * positions 63 and 64.
     */
    public static int styleable76Index71 = 71;
    public static int styleable04Index11 = 11;
    public static int styleable10Index3 = 3;
    /**
     * styleable34 begins with 16843296, so position 0 of that array yields that id.
     */
    public static int styleable34Index0 = 0;
    public static int styleable45Index0 = 0;
    public static int styleable56Index22 = 22;
    public static int styleable68Index7 = 7;
    /**
     * styleable73 has three entries, 16842754, 16842994 and 16843087, and this field,
     * styleable73Index1 and styleable73Index2 cover all three positions.
     */
    public static int styleable73Index0 = 0;
    public static int styleable76Index18 = 18;
    public static int styleable76Index72 = 72;
    public static int styleable04Index12 = 12;
    public static int styleable10Index4 = 4;
    public static int styleable34Index1 = 1;
    public static int styleable39Index1 = 1;
    public static int styleable45Index1 = 1;
    public static int styleable56Index23 = 23;
    public static int styleable68Index8 = 8;
    public static int styleable73Index1 = 1;
    public static int styleable76Index19 = 19;
    public static int styleable76Index73 = 73;
    public static int styleable04Index13 = 13;
    public static int styleable10Index5 = 5;
    /**
     * Position 0 of styleable19 holds 2130968697. That same id is the only entry of styleable21,
     * which is a separate array.
     */
    public static int styleable19Index0 = 0;
    public static int styleable34Index2 = 2;
    public static int styleable39Index2 = 2;
    public static int styleable45Index2 = 2;
    public static int styleable56Index24 = 24;
    public static int styleable68Index9 = 9;
    public static int styleable73Index2 = 2;
    public static int styleable76Index20 = 20;
    public static int styleable76Index74 = 74;
    public static int styleable04Index14 = 14;
    public static int styleable10Index6 = 6;
    public static int styleable19Index1 = 1;
    public static int styleable34Index3 = 3;
    public static int styleable39Index3 = 3;
    public static int styleable56Index25 = 25;
    public static int styleable68Index10 = 10;
    public static int styleable76Index21 = 21;
    public static int styleable04Index15 = 15;
    public static int styleable10Index7 = 7;
    public static int styleable34Index4 = 4;
    public static int styleable39Index4 = 4;
    /**
     * styleable46 holds exactly 2130969867 and 2130969878. The same pair sits at positions 63 and
     * 64 in styleable76 and at 24 and 25 in styleable08, so a position is meaningful only with the
     * array its name gives.
     */
    public static int styleable46Index0 = 0;
    public static int styleable56Index26 = 26;
    public static int styleable68Index11 = 11;
    public static int styleable74Index0 = 0;
    public static int styleable76Index22 = 22;
    /**
     * Reads 16842804 from styleable77. That id is also position 0 of styleable10, styleable50,
     * styleable63, styleable64 and styleable78.
     */
    public static int styleable77Index0 = 0;
    public static int styleable04Index16 = 16;
    public static int styleable10Index8 = 8;
    public static int styleable20Index0 = 0;
    public static int styleable34Index5 = 5;
    public static int styleable39Index5 = 5;
    public static int styleable46Index1 = 1;
    public static int styleable56Index27 = 27;
    public static int styleable68Index12 = 12;
    public static int styleable74Index1 = 1;
    public static int styleable76Index23 = 23;
    public static int styleable77Index1 = 1;
    public static int styleable04Index17 = 17;
    public static int styleable10Index9 = 9;
    public static int styleable20Index1 = 1;
    public static int styleable34Index6 = 6;
    /**
     * Position 7 of styleable39 holds 2130969822. Position 6 holds 2130969735.
     */
    public static int styleable39Index7 = 7;
    public static int styleable56Index28 = 28;
    public static int styleable68Index13 = 13;
    public static int styleable74Index2 = 2;
    public static int styleable76Index24 = 24;
    public static int styleable77Index2 = 2;
    public static int styleable04Index18 = 18;
    public static int styleable10Index10 = 10;
    public static int styleable20Index2 = 2;
    public static int styleable39Index8 = 8;
    /**
     * Selects 2130969021, the first of styleable47's two entries.
     */
    public static int styleable47Index0 = 0;
    public static int styleable56Index29 = 29;
    public static int styleable68Index14 = 14;
    public static int styleable74Index3 = 3;
    public static int styleable76Index25 = 25;
    public static int styleable04Index19 = 19;
    public static int styleable10Index11 = 11;
    public static int styleable20Index3 = 3;
    public static int styleable35Index0 = 0;
    public static int styleable39Index9 = 9;
    public static int styleable47Index1 = 1;
    /**
     * In styleable56 the entries from position 26 are 2130969376, 378, 379, 2130969599, 867, 878
     * and 949 (as 2130969xxx), so position 32 yields 2130969949.
     */
    public static int styleable56Index32 = 32;
    public static int styleable68Index15 = 15;
    public static int styleable74Index4 = 4;
    public static int styleable76Index26 = 26;
    /**
     * styleable78 has nine entries, seven lower-range ids followed by 2130968667 and 2130969901,
     * so its positions run from 0 to 8.
     */
    public static int styleable78Index0 = 0;
    public static int styleable04Index20 = 20;
    public static int styleable10Index12 = 12;
    public static int styleable20Index4 = 4;
    public static int styleable35Index1 = 1;
    public static int styleable39Index10 = 10;
    public static int styleable56Index33 = 33;
    public static int styleable68Index16 = 16;
    public static int styleable74Index5 = 5;
    public static int styleable76Index27 = 27;
    public static int styleable78Index1 = 1;
    public static int styleable04Index21 = 21;
    public static int styleable10Index13 = 13;
    public static int styleable20Index5 = 5;
    public static int styleable35Index2 = 2;
    public static int styleable56Index34 = 34;
    public static int styleable68Index17 = 17;
    public static int styleable74Index6 = 6;
    public static int styleable76Index28 = 28;
    public static int styleable78Index2 = 2;
    public static int styleable04Index22 = 22;
    public static int styleable10Index14 = 14;
    public static int styleable20Index6 = 6;
    public static int styleable35Index3 = 3;
    /**
     * styleable40 starts with the four consecutive ids 16843191 to 16843194, which occupy
     * positions 0 to 3.
     */
    public static int styleable40Index0 = 0;
    /**
     * Position 0 of styleable49 is 16843958. That array's five entries end with 2130969241 and
     * 2130969484.
     */
    public static int styleable49Index0 = 0;
    public static int styleable56Index35 = 35;
    public static int styleable68Index18 = 18;
    public static int styleable74Index7 = 7;
    public static int styleable76Index29 = 29;
    public static int styleable78Index3 = 3;
    public static int styleable04Index23 = 23;
    public static int styleable10Index15 = 15;
    public static int styleable20Index7 = 7;
    public static int styleable35Index4 = 4;
    public static int styleable40Index1 = 1;
    public static int styleable49Index1 = 1;
    public static int styleable56Index36 = 36;
    public static int styleable68Index19 = 19;
    public static int styleable74Index8 = 8;
    public static int styleable76Index30 = 30;
    public static int styleable78Index4 = 4;
    public static int styleable04Index24 = 24;
    public static int styleable10Index16 = 16;
    public static int styleable20Index8 = 8;
    public static int styleable35Index5 = 5;
    public static int styleable40Index2 = 2;
    public static int styleable49Index2 = 2;
    public static int styleable56Index37 = 37;
    public static int styleable68Index20 = 20;
    public static int styleable74Index9 = 9;
    public static int styleable76Index31 = 31;
    public static int styleable78Index5 = 5;
    public static int styleable04Index25 = 25;
    public static int styleable10Index17 = 17;
    public static int styleable20Index9 = 9;
    public static int styleable35Index6 = 6;
    public static int styleable40Index3 = 3;
    public static int styleable49Index3 = 3;
    public static int styleable68Index21 = 21;
    public static int styleable74Index10 = 10;
    public static int styleable76Index32 = 32;
    public static int styleable78Index6 = 6;
    public static int styleable04Index26 = 26;
    public static int styleable10Index18 = 18;
    public static int styleable20Index10 = 10;
    public static int styleable35Index7 = 7;
    public static int styleable40Index4 = 4;
    public static int styleable49Index4 = 4;
    public static int styleable68Index22 = 22;
    public static int styleable74Index11 = 11;
    public static int styleable76Index33 = 33;
    public static int styleable78Index7 = 7;
    public static int styleable04Index27 = 27;
    public static int styleable10Index19 = 19;
    public static int styleable20Index11 = 11;
    public static int styleable35Index8 = 8;
    public static int styleable40Index5 = 5;
    public static int styleable68Index23 = 23;
    public static int styleable74Index12 = 12;
    public static int styleable76Index34 = 34;
    public static int styleable78Index8 = 8;
    public static int styleable10Index20 = 20;
    public static int styleable20Index12 = 12;
    public static int styleable35Index9 = 9;
    public static int styleable40Index6 = 6;
    /**
     * styleable50 shares two ids with styleable49 at different positions. 16844159 is at 1 here
     * and at 2 there, and 2130969484 is at 2 here and at 4 there. An index from one array must not
     * be applied to the other.
     */
    public static int styleable50Index0 = 0;
    /**
     * The single entry of styleable59, 2130969558, is also styleable14[1]. Both arrays are
     * separate objects.
     */
    public static int styleable59Index0 = 0;
    public static int styleable68Index24 = 24;
    public static int styleable74Index13 = 13;
    public static int styleable76Index35 = 35;
    public static int styleable10Index21 = 21;
    public static int styleable20Index15 = 15;
    public static int styleable35Index10 = 10;
    public static int styleable40Index7 = 7;
    public static int styleable50Index1 = 1;
    public static int styleable68Index25 = 25;
    public static int styleable74Index14 = 14;
    public static int styleable76Index36 = 36;
    public static int styleable10Index22 = 22;
    public static int styleable20Index16 = 16;
    public static int styleable35Index11 = 11;
    public static int styleable40Index8 = 8;
    public static int styleable50Index2 = 2;
    /**
     * Position 0 of styleable60 is 2130969607, and position 1 is 2130970225.
     */
    public static int styleable60Index0 = 0;
    public static int styleable68Index26 = 26;
    public static int styleable74Index15 = 15;
    public static int styleable76Index37 = 37;
    public static int styleable10Index23 = 23;
    public static int styleable35Index12 = 12;
    public static int styleable40Index9 = 9;
    public static int styleable60Index1 = 1;
    public static int styleable68Index27 = 27;
    public static int styleable74Index16 = 16;
    public static int styleable76Index38 = 38;
    /**
     * styleable08 has 27 entries. Its first three are 16843039, 16843040 and 16843840, so this
     * field selects 16843039.
     */
    public static int styleable08Index0 = 0;
    public static int styleable10Index24 = 24;
    public static int styleable21Index0 = 0;
    public static int styleable35Index13 = 13;
    public static int styleable68Index28 = 28;
    public static int styleable74Index17 = 17;
    public static int styleable76Index39 = 39;
    public static int styleable08Index1 = 1;
    public static int styleable10Index25 = 25;
    public static int styleable35Index14 = 14;
    /**
     * Position 0 of the 13-entry styleable41 is 16843237. Its last two, 2130969969 and 2130969970,
     * sit at 11 and 12.
     */
    public static int styleable41Index0 = 0;
    /**
     * styleable52 starts with 2130969517. Its fields cover positions 0, 1, 2, 5 and 6.
     */
    public static int styleable52Index0 = 0;
    /**
     * styleable61 has one entry, 2130969342, so 0 is its only valid position.
     */
    public static int styleable61Index0 = 0;
    public static int styleable68Index29 = 29;
    public static int styleable74Index18 = 18;
    public static int styleable76Index40 = 40;
    public static int styleable08Index2 = 2;
    public static int styleable10Index26 = 26;
    public static int styleable35Index15 = 15;
    public static int styleable41Index1 = 1;
    public static int styleable52Index1 = 1;
    public static int styleable68Index30 = 30;
    public static int styleable74Index19 = 19;
    public static int styleable76Index41 = 41;
    public static int styleable08Index3 = 3;
    public static int styleable10Index27 = 27;
    public static int styleable35Index16 = 16;
    public static int styleable41Index2 = 2;
    public static int styleable52Index2 = 2;
    /**
     * styleable62 also has a single entry, 2130968706, reached only through position 0.
     */
    public static int styleable62Index0 = 0;
    public static int styleable68Index31 = 31;
    public static int styleable74Index20 = 20;
    public static int styleable76Index42 = 42;
    public static int styleable08Index4 = 4;
    public static int styleable10Index28 = 28;
    /**
     * styleable24 holds nine consecutive ids, 2130969221 to 2130969229, so position k holds
     * 2130969221 + k. That holds only for this array. For example, styleable65 skips 2130968994,
     * so the same shortcut fails there.
     */
    public static int styleable24Index0 = 0;
    public static int styleable35Index17 = 17;
    public static int styleable41Index3 = 3;
    public static int styleable52Index5 = 5;
    public static int styleable68Index32 = 32;
    public static int styleable74Index21 = 21;
    public static int styleable76Index43 = 43;
    /**
     * styleable01 has nine entries. Position 0 is 16842964 and position 8 is 2130969966, and its
     * index fields run through every position from 0 to 8.
     */
    public static int styleable01Index0 = 0;
    public static int styleable08Index5 = 5;
    public static int styleable10Index29 = 29;
    public static int styleable24Index1 = 1;
    public static int styleable35Index18 = 18;
    public static int styleable41Index4 = 4;
    public static int styleable52Index6 = 6;
    public static int styleable68Index33 = 33;
    public static int styleable74Index22 = 22;
    public static int styleable76Index44 = 44;
    public static int styleable01Index1 = 1;
    public static int styleable08Index6 = 6;
    public static int styleable10Index30 = 30;
    public static int styleable24Index2 = 2;
    public static int styleable35Index19 = 19;
    public static int styleable41Index5 = 5;
    public static int styleable68Index34 = 34;
    public static int styleable74Index23 = 23;
    public static int styleable76Index45 = 45;
    public static int styleable01Index2 = 2;
    public static int styleable08Index7 = 7;
    public static int styleable10Index31 = 31;
    public static int styleable24Index3 = 3;
    public static int styleable35Index20 = 20;
    public static int styleable41Index6 = 6;
    /**
     * styleable65 has ten entries starting at 2130968989. Because 2130968994 is not among them,
     * styleable65Index5 yields 2130968995, not 2130968994, and styleable65Index9 yields the last,
     * 2130968999.
     */
    public static int styleable65Index0 = 0;
    public static int styleable68Index35 = 35;
    public static int styleable74Index24 = 24;
    public static int styleable76Index46 = 46;
    public static int styleable01Index3 = 3;
    public static int styleable08Index8 = 8;
    public static int styleable10Index32 = 32;
    public static int styleable24Index4 = 4;
    public static int styleable35Index21 = 21;
    public static int styleable41Index7 = 7;
    public static int styleable65Index1 = 1;
    public static int styleable68Index36 = 36;
    public static int styleable74Index25 = 25;
    public static int styleable76Index47 = 47;
    public static int styleable01Index4 = 4;
    public static int styleable08Index9 = 9;
    public static int styleable10Index33 = 33;
    public static int styleable24Index5 = 5;
    public static int styleable35Index22 = 22;
    public static int styleable41Index8 = 8;
    public static int styleable65Index2 = 2;
    public static int styleable68Index37 = 37;
    public static int styleable74Index26 = 26;
    public static int styleable76Index48 = 48;
    public static int styleable01Index5 = 5;
    public static int styleable08Index10 = 10;
    public static int styleable10Index34 = 34;
    public static int styleable24Index6 = 6;
    public static int styleable35Index23 = 23;
    public static int styleable41Index11 = 11;
    /**
     * Position 1 of styleable56 is 16842964, which is also position 0 of styleable01 and
     * styleable35.
     */
    public static int styleable56Index1 = 1;
    public static int styleable65Index3 = 3;
    public static int styleable68Index38 = 38;
    public static int styleable76Index49 = 49;
    public static int styleable01Index6 = 6;
    public static int styleable08Index11 = 11;
    public static int styleable10Index35 = 35;
    public static int styleable24Index7 = 7;
    public static int styleable35Index25 = 25;
    public static int styleable41Index12 = 12;
    public static int styleable56Index2 = 2;
    public static int styleable65Index4 = 4;
    public static int styleable68Index39 = 39;
    /**
     * styleable75 holds just 2130970099, so this field can only be 0 for reads to stay in bounds.
     */
    public static int styleable75Index0 = 0;
    public static int styleable76Index50 = 50;
    public static int styleable01Index7 = 7;
    public static int styleable08Index12 = 12;
    public static int styleable10Index36 = 36;
    public static int styleable24Index8 = 8;
    public static int styleable35Index26 = 26;
    public static int styleable56Index3 = 3;
    public static int styleable65Index5 = 5;
    public static int styleable68Index40 = 40;
    public static int styleable76Index51 = 51;
    public static int styleable01Index8 = 8;
    public static int styleable08Index13 = 13;
    public static int styleable10Index37 = 37;
    public static int styleable35Index27 = 27;
    /**
     * styleable42 has twelve entries. Position 0 is 16843015 and position 11 is 2130970223.
     */
    public static int styleable42Index0 = 0;
    public static int styleable56Index4 = 4;
    public static int styleable65Index6 = 6;
    public static int styleable68Index41 = 41;
    /**
     * Position 0 of styleable76 is 16842766. That id is also the first entry of styleable20,
     * styleable36, styleable38 and styleable68.
     */
    public static int styleable76Index0 = 0;
    public static int styleable76Index52 = 52;
    public static int styleable08Index14 = 14;
    public static int styleable10Index38 = 38;
    /**
     * styleable25 holds 16843017, 16843264 and 2130969245, at positions 0 to 2.
     */
    public static int styleable25Index0 = 0;
    public static int styleable42Index1 = 1;
    public static int styleable56Index5 = 5;
    public static int styleable65Index7 = 7;
    public static int styleable76Index1 = 1;
    public static int styleable76Index53 = 53;
    public static int styleable08Index15 = 15;
    public static int styleable10Index39 = 39;
    public static int styleable25Index1 = 1;
    /**
     * styleable36 and styleable38 both begin with 16842766 and 16843027, so positions 0 and 1 read
     * the same ids in either array.
     */
    public static int styleable36Index0 = 0;
    public static int styleable42Index2 = 2;
    public static int styleable56Index6 = 6;
    public static int styleable65Index8 = 8;
    public static int styleable76Index2 = 2;
    public static int styleable76Index54 = 54;
    /**
     * styleable03 is three consecutive ids, 2130969475 to 2130969477, covered by positions 0 to 2.
     */
    public static int styleable03Index0 = 0;
    public static int styleable08Index16 = 16;
    public static int styleable10Index41 = 41;
    public static int styleable25Index2 = 2;
    public static int styleable36Index1 = 1;
    public static int styleable42Index3 = 3;
    public static int styleable56Index7 = 7;
    public static int styleable65Index9 = 9;
    /**
     * styleable70 has ten entries. Position 0 is 16843039, and styleable70Index9 selects the last,
     * 2130969878.
     */
    public static int styleable70Index0 = 0;
    public static int styleable76Index3 = 3;
    public static int styleable76Index55 = 55;
    public static int styleable03Index1 = 1;
    public static int styleable08Index17 = 17;
    public static int styleable10Index42 = 42;
    public static int styleable36Index2 = 2;
    public static int styleable42Index4 = 4;
    public static int styleable56Index8 = 8;
    public static int styleable70Index1 = 1;
    public static int styleable76Index4 = 4;
    public static int styleable76Index56 = 56;
    public static int styleable03Index2 = 2;
    public static int styleable08Index18 = 18;
    public static int styleable10Index43 = 43;
    public static int styleable36Index3 = 3;
    public static int styleable42Index6 = 6;
    public static int styleable56Index9 = 9;
    public static int styleable70Index2 = 2;
    public static int styleable76Index5 = 5;
    public static int styleable76Index57 = 57;
    public static int styleable08Index19 = 19;
    public static int styleable36Index4 = 4;
    public static int styleable42Index7 = 7;
    public static int styleable56Index10 = 10;
    /**
     * Position 2 of styleable67 is 16843840. Its fields run from 2 to 6, and position 6 holds
     * 2130969867.
     */
    public static int styleable67Index2 = 2;
    public static int styleable70Index3 = 3;
    public static int styleable76Index6 = 6;
    public static int styleable76Index58 = 58;
    /**
     * The first entry of styleable04, 2130968646. Position 27 is its last, 2130970227.
     */
    public static int styleable04Index0 = 0;
    public static int styleable08Index20 = 20;
    public static int styleable36Index5 = 5;
    public static int styleable42Index8 = 8;
    public static int styleable56Index11 = 11;
    public static int styleable67Index3 = 3;
    public static int styleable70Index4 = 4;
    public static int styleable76Index7 = 7;
    public static int styleable76Index59 = 59;
    public static int styleable04Index1 = 1;
    public static int styleable08Index21 = 21;
    public static int styleable36Index6 = 6;
    public static int styleable42Index9 = 9;
    public static int styleable56Index12 = 12;
    public static int styleable67Index4 = 4;
    public static int styleable70Index5 = 5;
    public static int styleable76Index8 = 8;
    public static int styleable76Index60 = 60;
    public static int styleable04Index2 = 2;
    public static int styleable08Index22 = 22;
    /**
     * styleable13 is just 2130968842 and 2130968845, so its positions are 0 and 1.
     */
    public static int styleable13Index0 = 0;
    public static int styleable36Index7 = 7;
    public static int styleable42Index10 = 10;
    public static int styleable56Index13 = 13;
    public static int styleable67Index5 = 5;
    public static int styleable70Index6 = 6;
    public static int styleable76Index9 = 9;
    public static int styleable76Index61 = 61;
    public static int styleable04Index3 = 3;
    public static int styleable08Index23 = 23;
    public static int styleable13Index1 = 1;
    public static int styleable42Index11 = 11;
    public static int styleable56Index14 = 14;
    public static int styleable67Index6 = 6;
    public static int styleable70Index7 = 7;
    public static int styleable76Index10 = 10;
    public static int styleable76Index62 = 62;
    public static int styleable04Index4 = 4;
    public static int styleable08Index24 = 24;
    /**
     * styleable32 holds 2130968660 to 2130968663 at positions 0 to 3, then 2130968667 at position
     * 4.
     */
    public static int styleable32Index0 = 0;
    /**
     * Position 0 of styleable37 is 2130969473. styleable58 is a separate array with the same two
     * entries, so these positions read the same ids there as well.
     */
    public static int styleable37Index0 = 0;
    public static int styleable56Index15 = 15;
    public static int styleable70Index8 = 8;
    public static int styleable76Index11 = 11;
    public static int styleable76Index65 = 65;
    public static int styleable04Index5 = 5;
    public static int styleable08Index26 = 26;
    /**
     * styleable14 is 2130968843, 2130969558 and 2130969865, so index 0 reads 2130968843.
     */
    public static int styleable14Index0 = 0;
    public static int styleable32Index1 = 1;
    public static int styleable37Index1 = 1;
    public static int styleable56Index16 = 16;
    /**
     * Position 0 of styleable68 is 16842766. styleable68Index41 reads its last entry, 2130970204.
     */
    public static int styleable68Index0 = 0;
    public static int styleable70Index9 = 9;
    public static int styleable76Index12 = 12;
    public static int styleable76Index66 = 66;
    public static int styleable04Index6 = 6;
    public static int styleable14Index1 = 1;
    public static int styleable32Index2 = 2;
    /**
     * styleable44 has five entries. Position 0 is 2130969056 and position 3 is 2130969064.
     */
    public static int styleable44Index0 = 0;
    public static int styleable56Index17 = 17;
    public static int styleable68Index2 = 2;
    public static int styleable76Index13 = 13;
    public static int styleable76Index67 = 67;
    public static int styleable04Index7 = 7;
    /**
     * styleable09 holds eleven consecutive ids, 2130968772 to 2130968782. Only position 0 has a
     * field in this class.
     */
    public static int styleable09Index0 = 0;
    public static int styleable14Index2 = 2;
    public static int styleable32Index3 = 3;
    /**
     * Position 0 of styleable38 is 16842766. That array has eight entries, positions 0 to 7.
     */
    public static int styleable38Index0 = 0;
    public static int styleable44Index1 = 1;
    public static int styleable56Index18 = 18;
    public static int styleable68Index3 = 3;
    /**
     * styleable71's only entry is 2130970251.
     */
    public static int styleable71Index0 = 0;
    public static int styleable76Index14 = 14;
    public static int styleable76Index68 = 68;
    public static int styleable04Index8 = 8;
    public static int styleable32Index4 = 4;
    public static int styleable38Index2 = 2;
    public static int styleable44Index2 = 2;
    public static int styleable56Index19 = 19;
    public static int styleable68Index4 = 4;
    public static int styleable76Index15 = 15;
    public static int styleable76Index69 = 69;
    public static int styleable04Index9 = 9;
    /**
     * Position 0 of styleable10 is 16842804, the first of its eight lower-range ids at positions 0
     * to 7.
     */
    public static int styleable10Index0 = 0;
    public static int styleable38Index4 = 4;
    public static int styleable44Index3 = 3;
    public static int styleable56Index20 = 20;
    public static int styleable68Index5 = 5;
    /**
     * The single entry of styleable72 is 2130970223. The same id is styleable42[11] and
     * styleable45[2].
     */
    public static int styleable72Index0 = 0;
    public static int styleable76Index16 = 16;
    /**
     * Reads 2130969947 from styleable76, the entry just before the one styleable76Index71 selects.
     */
    public static int styleable76Index70 = 70;
    /**
     * Nine ids, ascending like every array here. Each array object is shared by all readers and
     * its elements can be written, so a store into one changes it for the rest of the run and
     * every reader must treat it as read-only.
     */
    public static int[] styleable01 = {
        16842964, 16843919, 16844096, 2130969095, 2130969130, 2130969480, 2130969481, 2130969482, 2130969966
    };
    /**
     * Four ids. No index field in this class is named for styleable02.
     */
    public static int[] styleable02 = {
        2130969956, 2130969957, 2130969961, 2130969962
    };
    public static int[] styleable03 = {
        2130969475, 2130969476, 2130969477
    };
    /**
     * Twenty-eight entries. The run from 2130968669 to 2130968686 at positions 2 to 18 skips
     * 2130968675, so from position 8 on an entry is not 2130968669 plus its distance from position
     * 2.
     */
    public static int[] styleable04 = {
        2130968646, 2130968659, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 
        2130968674, 2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 
        2130968684, 2130968685, 2130968686, 2130969301, 2130969302, 2130969392, 2130969589, 2130969594, 2130969736, 
        2130969738, 2130970226, 2130970227
    };
    /**
     * Eighteen entries: one lower-range id, then seventeen higher ones ending at 2130970249.
     */
    public static int[] styleable05 = {
        16843065, 2130969285, 2130969330, 2130969333, 2130969338, 2130969606, 2130969892, 
        2130969896, 2130970185, 2130970188, 2130970205, 2130970237, 2130970238, 2130970239, 2130970245, 2130970247, 
        2130970248, 2130970249
    };
    /**
     * Seventeen entries. The consecutive run 2130969164 to 2130969170 sits at positions 3 to 9.
     */
    public static int[] styleable06 = {
        2130968619, 2130968667, 2130969095, 2130969164, 2130969165, 2130969166, 2130969167, 
        2130969168, 2130969169, 2130969170, 2130969289, 2130969600, 2130969728, 2130969757, 2130969759, 2130969760, 
        2130969835
    };
    public static int[] styleable07 = {
        16843072, 2130968941, 2130969353, 2130969867, 2130969878
    };
    /**
     * Twenty-seven entries. 2130968706, the only id in styleable62, falls between positions 10 and
     * 11 here and is not included.
     */
    public static int[] styleable08 = {
        16843039, 16843040, 16843840, 2130968667, 2130968696, 2130968699, 2130968700, 2130968701, 
        2130968702, 2130968703, 2130968704, 2130968705, 2130968707, 2130968708, 2130968709, 2130968710, 2130969249, 
        2130969522, 2130969523, 2130969524, 2130969757, 2130969759, 2130969760, 2130969764, 2130969867, 2130969878, 
        2130969891
    };
    public static int[] styleable09 = {
        2130968772, 2130968773, 2130968774, 2130968775, 2130968776, 2130968777, 2130968778, 
        2130968779, 2130968780, 2130968781, 2130968782
    };
    /**
     * Forty-four entries, positions 0 to 43. The fields for this array end with
     * styleable10Index43, which reads the last id, 2130970109.
     */
    public static int[] styleable10 = {
        16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 16844144, 
        2130968793, 2130968794, 2130968798, 2130968799, 2130968802, 2130968803, 2130968804, 2130968806, 2130968807, 
        2130968808, 2130968809, 2130968810, 2130968811, 2130968812, 2130968817, 2130968818, 2130968819, 2130968821, 
        2130968846, 2130968847, 2130968848, 2130968849, 2130968850, 2130968851, 2130968852, 2130969116, 2130969241, 
        2130969286, 2130969307, 2130969314, 2130969837, 2130969867, 2130969878, 2130969902, 2130970094, 2130970109
    };
    public static int[] styleable11 = {
        2130968792, 2130968813, 2130968814, 2130968815, 2130969864, 2130969916, 2130969918
    };
    public static int[] styleable12 = {
        2130969329, 2130969332, 2130969334, 2130969336, 2130969337
    };
    public static int[] styleable13 = {
        2130968842, 2130968845
    };
    public static int[] styleable14 = {
        2130968843, 2130969558, 2130969865
    };
    /**
     * Thirty-three entries, from 2130968858 to 2130970170.
     */
    public static int[] styleable15 = {
        2130968858, 2130968859, 2130968860, 2130968861, 2130968862, 2130968863, 2130968983, 
        2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 
        2130969150, 2130969151, 2130969163, 2130969243, 2130969593, 2130969844, 2130969846, 2130969967, 2130969978, 
        2130969980, 2130970153, 2130970155, 2130970156, 2130970163, 2130970164, 2130970167, 2130970170
    };
    public static int[] styleable16 = {
        2130969403, 2130969404
    };
    public static int[] styleable17 = {
        2130968667, 2130969757, 2130969764
    };
    public static int[] styleable18 = {
        2130968857, 2130969095, 2130969153, 2130969154, 2130969286, 2130969902, 2130969908
    };
    public static int[] styleable19 = {
        2130968697, 2130968698
    };
    /**
     * Seventeen entries. styleable20Index16 reads the last, 2130970221, and styleable20Index15
     * reads 2130969902.
     */
    public static int[] styleable20 = {
        16842766, 2130968667, 2130968668, 2130968714, 2130969095, 2130969116, 2130969171, 
        2130969172, 2130969286, 2130969303, 2130969591, 2130969807, 2130969837, 2130969867, 2130969878, 2130969902, 
        2130970221
    };
    /**
     * One entry, 2130968697, the same as styleable19[0].
     */
    public static int[] styleable21 = {
        2130968697
    };
    public static int[] styleable22 = {
        2130968667, 2130969520, 2130969522, 2130969523, 2130969524
    };
    public static int[] styleable23 = {
        2130969298, 2130969485
    };
    public static int[] styleable24 = {
        2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 
        2130969228, 2130969229
    };
    public static int[] styleable25 = {
        16843017, 16843264, 2130969245
    };
    public static int[] styleable26 = {
        2130969520, 2130969522, 2130969523, 2130969524, 2130969757, 2130969759, 2130969760, 
        2130969762, 2130969764
    };
    public static int[] styleable27 = {
        2130969328, 2130969335, 2130970201, 2130970203, 2130970204
    };
    public static int[] styleable28 = {
        2130969991
    };
    public static int[] styleable29 = {
        2130969963
    };
    public static int[] styleable30 = {
        2130969604, 2130969808
    };
    public static int[] styleable31 = {
        2130968950, 2130968951, 2130968966, 2130969333, 2130969337, 2130969606, 2130969896
    };
    public static int[] styleable32 = {
        2130968660, 2130968661, 2130968662, 2130968663, 2130968667
    };
    public static int[] styleable33 = {
        2130969525, 2130969526, 2130969527, 2130969528, 2130969529, 2130969530
    };
    public static int[] styleable34 = {
        16843296, 16843916, 2130969085, 2130969911, 2130969912, 2130969913, 2130969914
    };
    /**
     * Twenty-eight entries. Position 25 is 2130969969, and position 27, the last, is 2130970169.
     */
    public static int[] styleable35 = {
        16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968667, 
        2130968668, 2130968994, 2130969095, 2130969304, 2130969309, 2130969311, 2130969312, 2130969316, 2130969317, 
        2130969746, 2130969837, 2130969854, 2130969855, 2130969856, 2130969857, 2130969867, 2130969878, 2130969969, 
        2130969970, 2130970169
    };
    public static int[] styleable36 = {
        16842766, 16843027, 2130968759, 2130969341, 2130969749, 2130969753, 2130969867, 
        2130969878
    };
    public static int[] styleable37 = {
        2130969473, 2130969474
    };
    public static int[] styleable38 = {
        16842766, 16843027, 2130968791, 2130969341, 2130969864, 2130969867, 2130969878, 
        2130969918
    };
    public static int[] styleable39 = {
        16843277, 2130968667, 2130969022, 2130969023, 2130969024, 2130969025, 2130969735, 
        2130969822, 2130970262, 2130970263, 2130970264
    };
    public static int[] styleable40 = {
        16843191, 16843192, 16843193, 16843194, 2130969350, 2130969364, 2130969365, 2130969372, 
        2130969373, 2130969378
    };
    /**
     * Thirteen entries. Positions 11 and 12 hold 2130969969 and 2130969970, the same pair found at
     * positions 25 and 26 of styleable35.
     */
    public static int[] styleable41 = {
        16843237, 2130968767, 2130968793, 2130968795, 2130968796, 2130968797, 2130968798, 
        2130969837, 2130969867, 2130969878, 2130969958, 2130969969, 2130969970
    };
    /**
     * Twelve entries. Its entries 2130968762, 2130969837 and 2130970223 at positions 5, 10 and 11
     * make up all of styleable45, where they sit at 0, 1 and 2.
     */
    public static int[] styleable42 = {
        16843015, 2130968751, 2130968753, 2130968755, 2130968756, 2130968762, 2130968783, 
        2130968800, 2130969119, 2130969126, 2130969837, 2130970223
    };
    public static int[] styleable43 = {
        2130969959, 2130969960
    };
    public static int[] styleable44 = {
        2130969056, 2130969061, 2130969062, 2130969064, 2130969394
    };
    /**
     * Three entries, each also in styleable42, at different positions there.
     */
    public static int[] styleable45 = {
        2130968762, 2130969837, 2130970223
    };
    public static int[] styleable46 = {
        2130969867, 2130969878
    };
    public static int[] styleable47 = {
        2130969021, 2130969968
    };
    public static int[] styleable48 = {
        2130970128, 2130970129, 2130970130, 2130970131, 2130970190, 2130970191, 2130970192
    };
    public static int[] styleable49 = {
        16843958, 16844144, 16844159, 2130969241, 2130969484
    };
    public static int[] styleable50 = {
        16842804, 16844159, 2130969484
    };
    public static int[] styleable51 = {
        2130968667, 2130968844, 2130969383
    };
    public static int[] styleable52 = {
        2130969517, 2130969519, 2130969728, 2130969867, 2130969878, 2130969979, 2130970154
    };
    public static int[] styleable53 = {
        16843093, 16843097, 16843173, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 
        2130969138, 2130969152, 2130969521, 2130969867
    };
    public static int[] styleable54 = {
        2130968614, 2130968667, 2130969095, 2130969299, 2130969300, 2130969310, 2130969348, 
        2130969349, 2130969351, 2130969354, 2130969356, 2130969357, 2130969361, 2130969362, 2130969363, 2130969375, 
        2130969376, 2130969377, 2130969378, 2130969387, 2130969388, 2130969391, 2130969597, 2130969599
    };
    public static int[] styleable55 = {
        2130968856, 2130968975, 2130969130, 2130969137, 2130969139, 2130969140, 2130969278, 
        2130969279, 2130969359, 2130969371, 2130969601, 2130969757, 2130969762, 2130969764, 2130969847, 2130969867, 
        2130969878, 2130969976
    };
    /**
     * Thirty-eight entries, positions 0 to 37. Position 37 is 2130970180.
     */
    public static int[] styleable56 = {
        16842931, 16842964, 16842973, 16843039, 2130968717, 2130969061, 2130969062, 2130969083, 
        2130969095, 2130969112, 2130969278, 2130969349, 2130969352, 2130969355, 2130969356, 2130969357, 2130969358, 
        2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969374, 
        2130969376, 2130969378, 2130969379, 2130969599, 2130969867, 2130969878, 2130969949, 2130969972, 2130969973, 
        2130969974, 2130969975, 2130970180
    };
    public static int[] styleable57 = {
        2130969749
    };
    /**
     * Same two ids as styleable37, held in a separate array object, so a write to one does not
     * affect the other.
     */
    public static int[] styleable58 = {
        2130969473, 2130969474
    };
    public static int[] styleable59 = {
        2130969558
    };
    public static int[] styleable60 = {
        2130969607, 2130970225
    };
    public static int[] styleable61 = {
        2130969342
    };
    public static int[] styleable62 = {
        2130968706
    };
    public static int[] styleable63 = {
        16842804, 16843039, 16843087, 16843088, 2130968618, 2130968667, 2130969035, 2130969037, 
        2130969095, 2130969113, 2130969244, 2130969287, 2130969480, 2130969481, 2130969728, 2130969950, 2130969969, 
        2130969970, 2130970091, 2130970152
    };
    public static int[] styleable64 = {
        16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968636, 
        2130968637, 2130968650, 2130968657, 2130968667, 2130968846, 2130968940, 2130968949, 2130969036, 2130969066, 
        2130969250, 2130969278, 2130969287, 2130969318, 2130969395, 2130969818, 2130969819, 2130969848, 2130969849, 
        2130969850, 2130969977, 2130969987, 2130970222, 2130970235
    };
    public static int[] styleable65 = {
        2130968989, 2130968990, 2130968991, 2130968992, 2130968993, 2130968995, 2130968996, 
        2130968997, 2130968998, 2130968999
    };
    public static int[] styleable66 = {
        2130968976, 2130968977, 2130968978, 2130968979, 2130968980, 2130968981, 2130968982, 
        2130969867, 2130969878, 2130969969, 2130969970
    };
    public static int[] styleable67 = {
        16843039, 16843040, 16843840, 2130968667, 2130968699, 2130968988, 2130969867, 2130969878
    };
    /**
     * Forty-two entries. Index fields for it cover positions 0 and 2 through 41.
     */
    public static int[] styleable68 = {
        16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130968784, 2130968984, 
        2130969274, 2130969275, 2130969386, 2130969389, 2130969608, 2130970125, 2130970126, 2130970127, 2130970132, 
        2130970133, 2130970134, 2130970138, 2130970139, 2130970140, 2130970141, 2130970142, 2130970146, 2130970147, 
        2130970148, 2130970149, 2130970185, 2130970186, 2130970187, 2130970189, 2130970193, 2130970194, 2130970195, 
        2130970196, 2130970197, 2130970198, 2130970199, 2130970200, 2130970202, 2130970204
    };
    public static int[] styleable69 = {
        2130969921, 2130969922, 2130969923, 2130969924
    };
    public static int[] styleable70 = {
        16843039, 2130968612, 2130968639, 2130968664, 2130968667, 2130968668, 2130969095, 
        2130969587, 2130969867, 2130969878
    };
    public static int[] styleable71 = {
        2130970251
    };
    public static int[] styleable72 = {
        2130970223
    };
    public static int[] styleable73 = {
        16842754, 16842994, 16843087
    };
    /**
     * Twenty-seven entries. The ids skip 2130970022 and 2130970025, so styleable74Index21 reads
     * 2130970021, styleable74Index22 reads 2130970023, and styleable74Index26 reads the last,
     * 2130970028.
     */
    public static int[] styleable74 = {
        2130970000, 2130970001, 2130970002, 2130970003, 2130970004, 2130970005, 2130970006, 
        2130970007, 2130970008, 2130970009, 2130970010, 2130970011, 2130970012, 2130970013, 2130970014, 2130970015, 
        2130970016, 2130970017, 2130970018, 2130970019, 2130970020, 2130970021, 2130970023, 2130970024, 2130970026, 
        2130970027, 2130970028
    };
    public static int[] styleable75 = {
        2130970099
    };
    /**
     * Seventy-five entries, positions 0 to 74, the longest array here.
     */
    public static int[] styleable76 = {
        16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968722, 
        2130968723, 2130968724, 2130968725, 2130968726, 2130968727, 2130968728, 2130968729, 2130968730, 2130968731, 
        2130968732, 2130969000, 2130969001, 2130969002, 2130969003, 2130969004, 2130969005, 2130969008, 2130969009, 
        2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969120, 
        2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969127, 2130969128, 2130969136, 2130969281, 
        2130969282, 2130969283, 2130969284, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969768, 
        2130969769, 2130969770, 2130969771, 2130969772, 2130969783, 2130969784, 2130969785, 2130969803, 2130969804, 
        2130969805, 2130969867, 2130969878, 2130969942, 2130969943, 2130969944, 2130969945, 2130969946, 2130969947, 
        2130969948, 2130969984, 2130969985, 2130969986
    };
    public static int[] styleable77 = {
        16842804, 2130969114, 2130969115
    };
    /**
     * Nine entries. styleable78Index8 reads 2130969901, the last.
     */
    public static int[] styleable78 = {
        16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968667, 
        2130969901
    };

}
