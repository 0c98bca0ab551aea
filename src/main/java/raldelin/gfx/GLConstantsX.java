/*
 * Collects OpenGL enumerant values as named Java constants in one interface with no methods and no
 * state, so other classes can write the GL names bare, either by implementing the interface or
 * through a static import. Every field of an interface is implicitly public, static and final, and
 * since each one here is set from a literal, javac copies the value straight into each class that
 * reads it. A changed value therefore reaches a caller only when that caller is recompiled. Many
 * names share one value, so an int on its own does not say which name produced it, and the
 * parameter it is passed to decides its meaning.
 */
package raldelin.gfx;

/**
 * 该类包含了大批量 OpenGL 的常量定义。
*/

@SuppressWarnings("unused")
public interface GLConstantsX {

    /**
     * GL_FALSE and GL_TRUE are declared boolean, while every other field here is int. Java has no
     * conversion from boolean to int, so these two fit only a boolean parameter. They cannot be
     * or-ed into a mask, compared with an int query result, or passed where an int flag of 0 or 1
     * is expected.
     */
    boolean GL_FALSE                                    = false;
    boolean GL_TRUE                                     = true;
    /**
     * Accumulation-buffer operations run consecutively from 256 (GL_ACCUM) to 260 (GL_ADD). The
     * value 256 is also GL_DEPTH_BUFFER_BIT, so an int typed variable cannot tell an accumulation
     * operation from a clear mask, and the compiler accepts either family in either place.
     */
    int     GL_ACCUM                                    = 256;
    int     GL_LOAD                                     = 257;
    int     GL_RETURN                                   = 258;
    int     GL_MULT                                     = 259;
    int     GL_ADD                                      = 260;
    /**
     * Comparison functions are eight consecutive values from 512 (GL_NEVER) to 519 (GL_ALWAYS),
     * shared by the depth, alpha, stencil and texture-compare settings. Because the run is
     * contiguous, value minus GL_NEVER gives an index from 0 to 7, e.g. GL_LEQUAL is 515 - 512 =
     * 3.
     */
    int     GL_NEVER                                    = 512;
    int     GL_LESS                                     = 513;
    int     GL_EQUAL                                    = 514;
    int     GL_LEQUAL                                   = 515;
    int     GL_GREATER                                  = 516;
    int     GL_NOTEQUAL                                 = 517;
    int     GL_GEQUAL                                   = 518;
    int     GL_ALWAYS                                   = 519;
    /**
     * From here through GL_SCISSOR_BIT each value is a distinct power of two, 2^0 up to 2^19, so
     * the bits combine with | and are tested with &. For example, GL_COLOR_BUFFER_BIT |
     * GL_DEPTH_BUFFER_BIT is 16384 + 256 = 16640, and 16640 & GL_DEPTH_BUFFER_BIT is nonzero.
     * Adding bits with + gives the same result only as long as no bit is added twice.
     */
    int     GL_CURRENT_BIT                              = 1;
    int     GL_POINT_BIT                                = 2;
    int     GL_LINE_BIT                                 = 4;
    int     GL_POLYGON_BIT                              = 8;
    int     GL_POLYGON_STIPPLE_BIT                      = 16;
    int     GL_PIXEL_MODE_BIT                           = 32;
    int     GL_LIGHTING_BIT                             = 64;
    int     GL_FOG_BIT                                  = 128;
    /**
     * The depth, stencil and color buffer bits are the ones a buffer-clear call takes. As plain
     * ints they collide with unrelated names, such as 256 with GL_ACCUM, 1024 with GL_FRONT_LEFT
     * and 16384 with GL_LIGHT0, so passing a value from the wrong family compiles without a
     * warning.
     */
    int     GL_DEPTH_BUFFER_BIT                         = 256;
    int     GL_ACCUM_BUFFER_BIT                         = 512;
    int     GL_STENCIL_BUFFER_BIT                       = 1024;
    int     GL_VIEWPORT_BIT                             = 2048;
    int     GL_TRANSFORM_BIT                            = 4096;
    int     GL_ENABLE_BIT                               = 8192;
    int     GL_COLOR_BUFFER_BIT                         = 16384;
    /**
     * GL_HINT_BIT is 32768, the same value as GL_ABGR_EXT further down. This is one more reason a
     * value-to-name lookup table cannot hold every field here with unique keys.
     */
    int     GL_HINT_BIT                                 = 32768;
    int     GL_EVAL_BIT                                 = 65536;
    int     GL_LIST_BIT                                 = 131072;
    int     GL_TEXTURE_BIT                              = 262144;
    int     GL_SCISSOR_BIT                              = 524288;
    /**
     * GL_ALL_ATTRIB_BITS is 1048575 = 2^20 - 1, which is exactly the OR of the twenty bits above,
     * from 1 through 524288. Testing mask & GL_ALL_ATTRIB_BITS therefore keeps precisely those
     * twenty bits and clears every higher bit.
     */
    int     GL_ALL_ATTRIB_BITS                          = 1048575;
    /**
     * Primitive modes for drawing are ten consecutive values, from 0 (GL_POINTS) to 9
     * (GL_POLYGON). GL_POINTS shares 0 with GL_ZERO, GL_NONE and GL_NO_ERROR, and GL_LINES shares
     * 1 with GL_ONE and GL_CURRENT_BIT. A switch over primitive modes cannot also use those other
     * names as case labels, because Java rejects two case labels with the same constant value.
     */
    int     GL_POINTS                                   = 0;
    int     GL_LINES                                    = 1;
    int     GL_LINE_LOOP                                = 2;
    int     GL_LINE_STRIP                               = 3;
    int     GL_TRIANGLES                                = 4;
    int     GL_TRIANGLE_STRIP                           = 5;
    int     GL_TRIANGLE_FAN                             = 6;
    int     GL_QUADS                                    = 7;
    int     GL_QUAD_STRIP                               = 8;
    int     GL_POLYGON                                  = 9;
    /**
     * Among the blend factors, GL_ZERO and GL_ONE are the small values 0 and 1. The others run
     * consecutively from 768 (GL_SRC_COLOR) to 776 (GL_SRC_ALPHA_SATURATE), so a range check from
     * 768 to 776 does not accept GL_ZERO or GL_ONE, and those two must be tested on their own.
     */
    int     GL_ZERO                                     = 0;
    int     GL_ONE                                      = 1;
    int     GL_SRC_COLOR                                = 768;
    int     GL_ONE_MINUS_SRC_COLOR                      = 769;
    /**
     * GL_SRC_ALPHA with GL_ONE_MINUS_SRC_ALPHA (770, 771) is the usual source and destination pair
     * for straight alpha blending. The four values 768 to 771 are also the operand values that the
     * texture-combine operand settings further down accept.
     */
    int     GL_SRC_ALPHA                                = 770;
    int     GL_ONE_MINUS_SRC_ALPHA                      = 771;
    int     GL_DST_ALPHA                                = 772;
    int     GL_ONE_MINUS_DST_ALPHA                      = 773;
    int     GL_DST_COLOR                                = 774;
    int     GL_ONE_MINUS_DST_COLOR                      = 775;
    int     GL_SRC_ALPHA_SATURATE                       = 776;
    /**
     * Clip planes are consecutive from 12288, so plane i is GL_CLIP_PLANE0 + i; for i = 3 that
     * gives 12291 = GL_CLIP_PLANE3. Only six planes are named, and GL_MAX_CLIP_PLANES is the query
     * that reports how many the implementation accepts.
     */
    int     GL_CLIP_PLANE0                              = 12288;
    int     GL_CLIP_PLANE1                              = 12289;
    int     GL_CLIP_PLANE2                              = 12290;
    int     GL_CLIP_PLANE3                              = 12291;
    int     GL_CLIP_PLANE4                              = 12292;
    int     GL_CLIP_PLANE5                              = 12293;
    /**
     * Component data types run consecutively from 5120 (GL_BYTE) to 5130 (GL_DOUBLE). For byte,
     * short and int the unsigned form is the signed value plus 1, e.g. GL_SHORT is 5122 and 5122 +
     * 1 = 5123 = GL_UNSIGNED_SHORT.
     */
    int     GL_BYTE                                     = 5120;
    int     GL_UNSIGNED_BYTE                            = 5121;
    int     GL_SHORT                                    = 5122;
    int     GL_UNSIGNED_SHORT                           = 5123;
    int     GL_INT                                      = 5124;
    int     GL_UNSIGNED_INT                             = 5125;
    int     GL_FLOAT                                    = 5126;
    /**
     * GL_2_BYTES, GL_3_BYTES and GL_4_BYTES lie between GL_FLOAT and GL_DOUBLE. A range check from
     * GL_BYTE to GL_DOUBLE, meant to accept scalar numeric types, also accepts these three.
     */
    int     GL_2_BYTES                                  = 5127;
    int     GL_3_BYTES                                  = 5128;
    int     GL_4_BYTES                                  = 5129;
    int     GL_DOUBLE                                   = 5130;
    /**
     * GL_NONE is 0, like GL_ZERO, GL_POINTS and GL_NO_ERROR. An int field that was never assigned
     * also holds 0, so a buffer selector stored in a field cannot be told apart, by value alone,
     * from one that was never set.
     */
    int     GL_NONE                                     = 0;
    /**
     * Draw and read buffer selectors run consecutively from 1024 (GL_FRONT_LEFT) to 1036
     * (GL_AUX3). Auxiliary buffer i is GL_AUX0 + i, e.g. 1033 + 2 = 1035 = GL_AUX2. GL_FRONT,
     * GL_BACK and GL_FRONT_AND_BACK from this block are also the face arguments for culling,
     * materials and polygon mode.
     */
    int     GL_FRONT_LEFT                               = 1024;
    int     GL_FRONT_RIGHT                              = 1025;
    int     GL_BACK_LEFT                                = 1026;
    int     GL_BACK_RIGHT                               = 1027;
    int     GL_FRONT                                    = 1028;
    int     GL_BACK                                     = 1029;
    int     GL_LEFT                                     = 1030;
    int     GL_RIGHT                                    = 1031;
    int     GL_FRONT_AND_BACK                           = 1032;
    int     GL_AUX0                                     = 1033;
    int     GL_AUX1                                     = 1034;
    int     GL_AUX2                                     = 1035;
    int     GL_AUX3                                     = 1036;
    /**
     * An error query returns one of these codes. GL_NO_ERROR is 0 and the errors run from 1280 to
     * 1285, while GL_INVALID_FRAMEBUFFER_OPERATION_EXT continues the run at 1286.
     * GL_TABLE_TOO_LARGE, at 32817, lies outside that run, so a check written as a test for result
     * != GL_NO_ERROR covers every error code here, but a range check from 1280 to 1286 would not.
     */
    int     GL_NO_ERROR                                 = 0;
    int     GL_INVALID_ENUM                             = 1280;
    int     GL_INVALID_VALUE                            = 1281;
    int     GL_INVALID_OPERATION                        = 1282;
    int     GL_STACK_OVERFLOW                           = 1283;
    int     GL_STACK_UNDERFLOW                          = 1284;
    int     GL_OUT_OF_MEMORY                            = 1285;
    /**
     * GL_2D through GL_4D_COLOR_TEXTURE (1536 to 1540) select which vertex data feedback mode
     * writes. The tokens from 1792 to 1799 are the type markers that appear in the returned
     * feedback data, each ahead of the values for one point, line, polygon, bitmap, pixel
     * operation or pass-through entry.
     */
    int     GL_2D                                       = 1536;
    int     GL_3D                                       = 1537;
    int     GL_3D_COLOR                                 = 1538;
    int     GL_3D_COLOR_TEXTURE                         = 1539;
    int     GL_4D_COLOR_TEXTURE                         = 1540;
    int     GL_PASS_THROUGH_TOKEN                       = 1792;
    int     GL_POINT_TOKEN                              = 1793;
    int     GL_LINE_TOKEN                               = 1794;
    int     GL_POLYGON_TOKEN                            = 1795;
    int     GL_BITMAP_TOKEN                             = 1796;
    int     GL_DRAW_PIXEL_TOKEN                         = 1797;
    int     GL_COPY_PIXEL_TOKEN                         = 1798;
    int     GL_LINE_RESET_TOKEN                         = 1799;
    /**
     * GL_EXP and GL_EXP2 are the fog modes at 2048 and 2049. The third fog mode is GL_LINEAR at
     * 9729, not 2050, so the fog modes do not form a contiguous range. GL_EXP also shares 2048
     * with GL_VIEWPORT_BIT.
     */
    int     GL_EXP                                      = 2048;
    int     GL_EXP2                                     = 2049;
    /**
     * The front-face winding setting takes GL_CW (2304) or GL_CCW (2305). Together with
     * GL_CULL_FACE_MODE, this winding decides which polygons culling discards.
     */
    int     GL_CW                                       = 2304;
    int     GL_CCW                                      = 2305;
    int     GL_COEFF                                    = 2560;
    int     GL_ORDER                                    = 2561;
    int     GL_DOMAIN                                   = 2562;
    /**
     * From here through GL_SELECTION_BUFFER_SIZE, the state query names come in blocks, one per
     * subsystem. Each block starts at a multiple of 16 and stays inside those 16 values, e.g.
     * current state starts at 2816 = 176 * 16, point state at 2832 = 177 * 16, and line state at
     * 2848 = 178 * 16. Within a block the values are consecutive.
     */
    int     GL_CURRENT_COLOR                            = 2816;
    int     GL_CURRENT_INDEX                            = 2817;
    int     GL_CURRENT_NORMAL                           = 2818;
    int     GL_CURRENT_TEXTURE_COORDS                   = 2819;
    int     GL_CURRENT_RASTER_COLOR                     = 2820;
    int     GL_CURRENT_RASTER_INDEX                     = 2821;
    int     GL_CURRENT_RASTER_TEXTURE_COORDS            = 2822;
    int     GL_CURRENT_RASTER_POSITION                  = 2823;
    int     GL_CURRENT_RASTER_POSITION_VALID            = 2824;
    int     GL_CURRENT_RASTER_DISTANCE                  = 2825;
    /**
     * GL_POINT_SIZE_RANGE returns two values, the smallest and largest point size, while
     * GL_POINT_SIZE_GRANULARITY returns one. The buffer that receives the range query therefore
     * needs room for at least two floats.
     */
    int     GL_POINT_SMOOTH                             = 2832;
    int     GL_POINT_SIZE                               = 2833;
    int     GL_POINT_SIZE_RANGE                         = 2834;
    int     GL_POINT_SIZE_GRANULARITY                   = 2835;
    /**
     * As with points, GL_LINE_WIDTH_RANGE returns a minimum and a maximum, so it needs a
     * two-element buffer. GL_LINE_STIPPLE is the enable flag, while its pattern and repeat factor
     * are read through GL_LINE_STIPPLE_PATTERN and GL_LINE_STIPPLE_REPEAT.
     */
    int     GL_LINE_SMOOTH                              = 2848;
    int     GL_LINE_WIDTH                               = 2849;
    int     GL_LINE_WIDTH_RANGE                         = 2850;
    int     GL_LINE_WIDTH_GRANULARITY                   = 2851;
    int     GL_LINE_STIPPLE                             = 2852;
    int     GL_LINE_STIPPLE_PATTERN                     = 2853;
    int     GL_LINE_STIPPLE_REPEAT                      = 2854;
    /**
     * The display-list state queries run from 2864 to 2867. GL_LIST_BASE is the offset added to
     * each name in a call-lists request, e.g. a base of 1000 with names 0, 1 and 2 runs lists
     * 1000, 1001 and 1002.
     */
    int     GL_LIST_MODE                                = 2864;
    int     GL_MAX_LIST_NESTING                         = 2865;
    int     GL_LIST_BASE                                = 2866;
    int     GL_LIST_INDEX                               = 2867;
    /**
     * GL_CULL_FACE is the enable flag. GL_CULL_FACE_MODE reports which face is culled, one of
     * GL_FRONT, GL_BACK or GL_FRONT_AND_BACK (1028, 1029, 1032), and GL_FRONT_FACE reports GL_CW
     * or GL_CCW.
     */
    int     GL_POLYGON_MODE                             = 2880;
    int     GL_POLYGON_SMOOTH                           = 2881;
    int     GL_POLYGON_STIPPLE                          = 2882;
    int     GL_EDGE_FLAG                                = 2883;
    int     GL_CULL_FACE                                = 2884;
    int     GL_CULL_FACE_MODE                           = 2885;
    int     GL_FRONT_FACE                               = 2886;
    /**
     * GL_LIGHTING switches lighting as a whole, and each light also needs its own enable,
     * GL_LIGHT0 + i. With lighting on but no light enabled, only ambient and emissive terms
     * contribute to the lit color.
     */
    int     GL_LIGHTING                                 = 2896;
    int     GL_LIGHT_MODEL_LOCAL_VIEWER                 = 2897;
    int     GL_LIGHT_MODEL_TWO_SIDE                     = 2898;
    int     GL_LIGHT_MODEL_AMBIENT                      = 2899;
    int     GL_SHADE_MODEL                              = 2900;
    int     GL_COLOR_MATERIAL_FACE                      = 2901;
    int     GL_COLOR_MATERIAL_PARAMETER                 = 2902;
    int     GL_COLOR_MATERIAL                           = 2903;
    /**
     * Fog state runs from 2912 to 2918. GL_FOG_MODE holds GL_EXP, GL_EXP2 or GL_LINEAR.
     * GL_FOG_START and GL_FOG_END apply only to the linear mode, and GL_FOG_DENSITY applies only
     * to the two exponential modes.
     */
    int     GL_FOG                                      = 2912;
    int     GL_FOG_INDEX                                = 2913;
    int     GL_FOG_DENSITY                              = 2914;
    int     GL_FOG_START                                = 2915;
    int     GL_FOG_END                                  = 2916;
    int     GL_FOG_MODE                                 = 2917;
    int     GL_FOG_COLOR                                = 2918;
    /**
     * GL_DEPTH_TEST is the enable flag, and GL_DEPTH_FUNC holds one of the eight comparison values
     * from 512 to 519. GL_DEPTH_WRITEMASK is separate from the test, so depth writes can be off
     * while testing stays on.
     */
    int     GL_DEPTH_RANGE                              = 2928;
    int     GL_DEPTH_TEST                               = 2929;
    int     GL_DEPTH_WRITEMASK                          = 2930;
    int     GL_DEPTH_CLEAR_VALUE                        = 2931;
    int     GL_DEPTH_FUNC                               = 2932;
    int     GL_ACCUM_CLEAR_VALUE                        = 2944;
    /**
     * GL_STENCIL_FAIL and the two GL_STENCIL_PASS_DEPTH_* values report stencil operations. These
     * are GL_KEEP, GL_REPLACE, GL_INCR or GL_DECR (7680 to 7683), plus GL_ZERO and GL_INVERT,
     * which are declared in other blocks.
     */
    int     GL_STENCIL_TEST                             = 2960;
    int     GL_STENCIL_CLEAR_VALUE                      = 2961;
    int     GL_STENCIL_FUNC                             = 2962;
    int     GL_STENCIL_VALUE_MASK                       = 2963;
    int     GL_STENCIL_FAIL                             = 2964;
    int     GL_STENCIL_PASS_DEPTH_FAIL                  = 2965;
    int     GL_STENCIL_PASS_DEPTH_PASS                  = 2966;
    int     GL_STENCIL_REF                              = 2967;
    int     GL_STENCIL_WRITEMASK                        = 2968;
    /**
     * GL_MATRIX_MODE reports GL_MODELVIEW, GL_PROJECTION or GL_TEXTURE (5888 to 5890). The three
     * matrix queries at 2982 to 2984 each return 16 values in column-major order, so the receiving
     * buffer must hold at least 16 floats.
     */
    int     GL_MATRIX_MODE                              = 2976;
    int     GL_NORMALIZE                                = 2977;
    /**
     * GL_VIEWPORT returns four ints, x, y, width and height, so its buffer needs four elements.
     * GL_MAX_VIEWPORT_DIMS returns two.
     */
    int     GL_VIEWPORT                                 = 2978;
    int     GL_MODELVIEW_STACK_DEPTH                    = 2979;
    int     GL_PROJECTION_STACK_DEPTH                   = 2980;
    int     GL_TEXTURE_STACK_DEPTH                      = 2981;
    int     GL_MODELVIEW_MATRIX                         = 2982;
    int     GL_PROJECTION_MATRIX                        = 2983;
    int     GL_TEXTURE_MATRIX                           = 2984;
    /**
     * The attribute stack depth queries report how many server and client attribute push calls are
     * still unmatched by a pop. GL_MAX_ATTRIB_STACK_DEPTH and GL_MAX_CLIENT_ATTRIB_STACK_DEPTH
     * report the limits those depths may reach.
     */
    int     GL_ATTRIB_STACK_DEPTH                       = 2992;
    int     GL_CLIENT_ATTRIB_STACK_DEPTH                = 2993;
    /**
     * GL_ALPHA_TEST is the enable flag. GL_ALPHA_TEST_FUNC holds one of the comparison values from
     * 512 to 519, and GL_ALPHA_TEST_REF holds the reference value the fragment alpha is compared
     * against.
     */
    int     GL_ALPHA_TEST                               = 3008;
    int     GL_ALPHA_TEST_FUNC                          = 3009;
    int     GL_ALPHA_TEST_REF                           = 3010;
    int     GL_DITHER                                   = 3024;
    /**
     * GL_BLEND_DST is 3040 and GL_BLEND_SRC is 3041, so destination comes first in numeric order.
     * This is the reverse of the source, destination argument order of the blend-function call.
     * GL_BLEND, at 3042, is the enable flag.
     */
    int     GL_BLEND_DST                                = 3040;
    int     GL_BLEND_SRC                                = 3041;
    int     GL_BLEND                                    = 3042;
    /**
     * GL_INDEX_LOGIC_OP and GL_COLOR_LOGIC_OP are separate enable flags for index and RGBA
     * rendering. GL_INDEX_LOGIC_OP shares 3057 with GL_LOGIC_OP, declared later, and
     * GL_LOGIC_OP_MODE holds one of the sixteen operations from 5376 to 5391.
     */
    int     GL_LOGIC_OP_MODE                            = 3056;
    int     GL_INDEX_LOGIC_OP                           = 3057;
    int     GL_COLOR_LOGIC_OP                           = 3058;
    int     GL_AUX_BUFFERS                              = 3072;
    int     GL_DRAW_BUFFER                              = 3073;
    int     GL_READ_BUFFER                              = 3074;
    /**
     * GL_SCISSOR_BOX returns four ints, x, y, width and height. GL_SCISSOR_TEST is the enable
     * flag, so the box has no effect until that flag is set.
     */
    int     GL_SCISSOR_BOX                              = 3088;
    int     GL_SCISSOR_TEST                             = 3089;
    int     GL_INDEX_CLEAR_VALUE                        = 3104;
    int     GL_INDEX_WRITEMASK                          = 3105;
    int     GL_COLOR_CLEAR_VALUE                        = 3106;
    int     GL_COLOR_WRITEMASK                          = 3107;
    /**
     * GL_INDEX_MODE, GL_RGBA_MODE, GL_DOUBLEBUFFER and GL_STEREO are boolean queries about the
     * current framebuffer. They are read once and do not change through any of the settings named
     * here.
     */
    int     GL_INDEX_MODE                               = 3120;
    int     GL_RGBA_MODE                                = 3121;
    int     GL_DOUBLEBUFFER                             = 3122;
    int     GL_STEREO                                   = 3123;
    int     GL_RENDER_MODE                              = 3136;
    /**
     * The hint targets run from 3152 to 3156, and each takes GL_DONT_CARE, GL_FASTEST or GL_NICEST
     * (4352 to 4354). A hint only lets the implementation choose, so the output may be the same
     * for every value.
     */
    int     GL_PERSPECTIVE_CORRECTION_HINT              = 3152;
    int     GL_POINT_SMOOTH_HINT                        = 3153;
    int     GL_LINE_SMOOTH_HINT                         = 3154;
    int     GL_POLYGON_SMOOTH_HINT                      = 3155;
    int     GL_FOG_HINT                                 = 3156;
    /**
     * The texture-generation enable flags for S, T, R and Q (3168 to 3171) pair with the
     * coordinate names GL_S to GL_Q (8192 to 8195) in the same order. So GL_TEXTURE_GEN_S + i goes
     * with GL_S + i, e.g. 3170 goes with 8194 for R.
     */
    int     GL_TEXTURE_GEN_S                            = 3168;
    int     GL_TEXTURE_GEN_T                            = 3169;
    int     GL_TEXTURE_GEN_R                            = 3170;
    int     GL_TEXTURE_GEN_Q                            = 3171;
    /**
     * The pixel maps run from 3184 to 3193, and their size queries from 3248 to 3257 keep the same
     * order 64 higher. So the size query of map m is m + 64, e.g. GL_PIXEL_MAP_I_TO_R 3186 + 64 =
     * 3250 = GL_PIXEL_MAP_I_TO_R_SIZE.
     */
    int     GL_PIXEL_MAP_I_TO_I                         = 3184;
    int     GL_PIXEL_MAP_S_TO_S                         = 3185;
    int     GL_PIXEL_MAP_I_TO_R                         = 3186;
    int     GL_PIXEL_MAP_I_TO_G                         = 3187;
    int     GL_PIXEL_MAP_I_TO_B                         = 3188;
    int     GL_PIXEL_MAP_I_TO_A                         = 3189;
    int     GL_PIXEL_MAP_R_TO_R                         = 3190;
    int     GL_PIXEL_MAP_G_TO_G                         = 3191;
    int     GL_PIXEL_MAP_B_TO_B                         = 3192;
    int     GL_PIXEL_MAP_A_TO_A                         = 3193;
    int     GL_PIXEL_MAP_I_TO_I_SIZE                    = 3248;
    int     GL_PIXEL_MAP_S_TO_S_SIZE                    = 3249;
    int     GL_PIXEL_MAP_I_TO_R_SIZE                    = 3250;
    int     GL_PIXEL_MAP_I_TO_G_SIZE                    = 3251;
    int     GL_PIXEL_MAP_I_TO_B_SIZE                    = 3252;
    int     GL_PIXEL_MAP_I_TO_A_SIZE                    = 3253;
    int     GL_PIXEL_MAP_R_TO_R_SIZE                    = 3254;
    int     GL_PIXEL_MAP_G_TO_G_SIZE                    = 3255;
    int     GL_PIXEL_MAP_B_TO_B_SIZE                    = 3256;
    int     GL_PIXEL_MAP_A_TO_A_SIZE                    = 3257;
    /**
     * The unpack settings (3312 to 3317) and the pack settings (3328 to 3333) have the same order,
     * 16 apart, so a pack name is its unpack name + 16, e.g. GL_UNPACK_ALIGNMENT 3317 + 16 = 3333
     * = GL_PACK_ALIGNMENT. The image settings further down do not follow this rule:
     * GL_PACK_SKIP_IMAGES is 32875 and GL_UNPACK_SKIP_IMAGES is 32877.
     */
    int     GL_UNPACK_SWAP_BYTES                        = 3312;
    int     GL_UNPACK_LSB_FIRST                         = 3313;
    int     GL_UNPACK_ROW_LENGTH                        = 3314;
    int     GL_UNPACK_SKIP_ROWS                         = 3315;
    int     GL_UNPACK_SKIP_PIXELS                       = 3316;
    /**
     * The alignment accepts 1, 2, 4 or 8, and it starts at 4, so every row is padded to a multiple
     * of that many bytes. An RGB row of unsigned bytes 5 pixels wide holds 15 bytes but is read as
     * 16, so tightly packed data of that width needs the alignment set to 1.
     */
    int     GL_UNPACK_ALIGNMENT                         = 3317;
    int     GL_PACK_SWAP_BYTES                          = 3328;
    int     GL_PACK_LSB_FIRST                           = 3329;
    int     GL_PACK_ROW_LENGTH                          = 3330;
    int     GL_PACK_SKIP_ROWS                           = 3331;
    int     GL_PACK_SKIP_PIXELS                         = 3332;
    int     GL_PACK_ALIGNMENT                           = 3333;
    /**
     * The pixel-transfer scale and bias values mostly come in pairs, but GL_ZOOM_X and GL_ZOOM_Y
     * sit between the red and green pairs. So GL_GREEN_SCALE is GL_RED_SCALE + 4 (3348 to 3352),
     * while blue, alpha and depth each follow 2 apart: 3354, 3356 and 3358.
     */
    int     GL_MAP_COLOR                                = 3344;
    int     GL_MAP_STENCIL                              = 3345;
    int     GL_INDEX_SHIFT                              = 3346;
    int     GL_INDEX_OFFSET                             = 3347;
    int     GL_RED_SCALE                                = 3348;
    int     GL_RED_BIAS                                 = 3349;
    int     GL_ZOOM_X                                   = 3350;
    int     GL_ZOOM_Y                                   = 3351;
    int     GL_GREEN_SCALE                              = 3352;
    int     GL_GREEN_BIAS                               = 3353;
    int     GL_BLUE_SCALE                               = 3354;
    int     GL_BLUE_BIAS                                = 3355;
    int     GL_ALPHA_SCALE                              = 3356;
    int     GL_ALPHA_BIAS                               = 3357;
    int     GL_DEPTH_SCALE                              = 3358;
    int     GL_DEPTH_BIAS                               = 3359;
    /**
     * The implementation limits from 3376 to 3387 are fixed for a context, so they can be read
     * once after it is created. GL_MAX_TEXTURE_SIZE bounds both the width and the height, e.g. a
     * limit of 2048 rejects a 4096 by 16 image even though it has fewer texels than 2048 by 2048.
     */
    int     GL_MAX_EVAL_ORDER                           = 3376;
    int     GL_MAX_LIGHTS                               = 3377;
    int     GL_MAX_CLIP_PLANES                          = 3378;
    int     GL_MAX_TEXTURE_SIZE                         = 3379;
    int     GL_MAX_PIXEL_MAP_TABLE                      = 3380;
    int     GL_MAX_ATTRIB_STACK_DEPTH                   = 3381;
    int     GL_MAX_MODELVIEW_STACK_DEPTH                = 3382;
    int     GL_MAX_NAME_STACK_DEPTH                     = 3383;
    int     GL_MAX_PROJECTION_STACK_DEPTH               = 3384;
    int     GL_MAX_TEXTURE_STACK_DEPTH                  = 3385;
    int     GL_MAX_VIEWPORT_DIMS                        = 3386;
    int     GL_MAX_CLIENT_ATTRIB_STACK_DEPTH            = 3387;
    /**
     * The bit-depth queries (3408 to 3419) report how many bits the current framebuffer has per
     * channel. A result of 0 for GL_STENCIL_BITS or GL_DEPTH_BITS means that buffer is absent, and
     * tests that rely on it have nothing to work against.
     */
    int     GL_SUBPIXEL_BITS                            = 3408;
    int     GL_INDEX_BITS                               = 3409;
    int     GL_RED_BITS                                 = 3410;
    int     GL_GREEN_BITS                               = 3411;
    int     GL_BLUE_BITS                                = 3412;
    int     GL_ALPHA_BITS                               = 3413;
    int     GL_DEPTH_BITS                               = 3414;
    int     GL_STENCIL_BITS                             = 3415;
    int     GL_ACCUM_RED_BITS                           = 3416;
    int     GL_ACCUM_GREEN_BITS                         = 3417;
    int     GL_ACCUM_BLUE_BITS                          = 3418;
    int     GL_ACCUM_ALPHA_BITS                         = 3419;
    int     GL_NAME_STACK_DEPTH                         = 3440;
    int     GL_AUTO_NORMAL                              = 3456;
    /**
     * The one-dimensional evaluator targets (3472 to 3480) and the two-dimensional ones (3504 to
     * 3512) have the same order, 32 apart. So GL_MAP2_x is GL_MAP1_x + 32, e.g. GL_MAP1_VERTEX_3
     * 3479 + 32 = 3511 = GL_MAP2_VERTEX_3.
     */
    int     GL_MAP1_COLOR_4                             = 3472;
    int     GL_MAP1_INDEX                               = 3473;
    int     GL_MAP1_NORMAL                              = 3474;
    int     GL_MAP1_TEXTURE_COORD_1                     = 3475;
    int     GL_MAP1_TEXTURE_COORD_2                     = 3476;
    int     GL_MAP1_TEXTURE_COORD_3                     = 3477;
    int     GL_MAP1_TEXTURE_COORD_4                     = 3478;
    int     GL_MAP1_VERTEX_3                            = 3479;
    int     GL_MAP1_VERTEX_4                            = 3480;
    int     GL_MAP2_COLOR_4                             = 3504;
    int     GL_MAP2_INDEX                               = 3505;
    int     GL_MAP2_NORMAL                              = 3506;
    int     GL_MAP2_TEXTURE_COORD_1                     = 3507;
    int     GL_MAP2_TEXTURE_COORD_2                     = 3508;
    int     GL_MAP2_TEXTURE_COORD_3                     = 3509;
    int     GL_MAP2_TEXTURE_COORD_4                     = 3510;
    int     GL_MAP2_VERTEX_3                            = 3511;
    int     GL_MAP2_VERTEX_4                            = 3512;
    /**
     * The grid domain and segment queries describe the mesh set up for evaluator grids. The 1D and
     * 2D pairs are adjacent, 3536/3537 and 3538/3539, unlike the 32-apart map targets above.
     */
    int     GL_MAP1_GRID_DOMAIN                         = 3536;
    int     GL_MAP1_GRID_SEGMENTS                       = 3537;
    int     GL_MAP2_GRID_DOMAIN                         = 3538;
    int     GL_MAP2_GRID_SEGMENTS                       = 3539;
    /**
     * GL_TEXTURE_1D and GL_TEXTURE_2D serve both as bind targets and as enable flags.
     * GL_TEXTURE_3D (32879), the cube map target (34067) and the rectangle target (34037) lie far
     * from them, so texture targets form no contiguous range.
     */
    int     GL_TEXTURE_1D                               = 3552;
    int     GL_TEXTURE_2D                               = 3553;
    int     GL_FEEDBACK_BUFFER_POINTER                  = 3568;
    int     GL_FEEDBACK_BUFFER_SIZE                     = 3569;
    int     GL_FEEDBACK_BUFFER_TYPE                     = 3570;
    int     GL_SELECTION_BUFFER_POINTER                 = 3571;
    int     GL_SELECTION_BUFFER_SIZE                    = 3572;
    /**
     * The per-level texture queries start at 4096, which is the same value as GL_TRANSFORM_BIT.
     * 4098 has no name here, and GL_TEXTURE_INTERNAL_FORMAT at 4099 is declared again later as
     * GL_TEXTURE_COMPONENTS.
     */
    int     GL_TEXTURE_WIDTH                            = 4096;
    int     GL_TEXTURE_HEIGHT                           = 4097;
    int     GL_TEXTURE_INTERNAL_FORMAT                  = 4099;
    int     GL_TEXTURE_BORDER_COLOR                     = 4100;
    int     GL_TEXTURE_BORDER                           = 4101;
    int     GL_DONT_CARE                                = 4352;
    int     GL_FASTEST                                  = 4353;
    int     GL_NICEST                                   = 4354;
    /**
     * Light i is GL_LIGHT0 + i, e.g. 16384 + 7 = 16391 = GL_LIGHT7. Eight lights are named here,
     * while GL_MAX_LIGHTS reports how many the implementation accepts. GL_LIGHT0 shares 16384 with
     * GL_COLOR_BUFFER_BIT.
     */
    int     GL_LIGHT0                                   = 16384;
    int     GL_LIGHT1                                   = 16385;
    int     GL_LIGHT2                                   = 16386;
    int     GL_LIGHT3                                   = 16387;
    int     GL_LIGHT4                                   = 16388;
    int     GL_LIGHT5                                   = 16389;
    int     GL_LIGHT6                                   = 16390;
    int     GL_LIGHT7                                   = 16391;
    /**
     * The light parameters run from 4608 to 4617, and the first three also serve as material
     * parameters. GL_POSITION takes four values, and a fourth value w of 0 makes the light
     * directional rather than positional. GL_SPOT_DIRECTION takes three values.
     */
    int     GL_AMBIENT                                  = 4608;
    int     GL_DIFFUSE                                  = 4609;
    int     GL_SPECULAR                                 = 4610;
    int     GL_POSITION                                 = 4611;
    int     GL_SPOT_DIRECTION                           = 4612;
    int     GL_SPOT_EXPONENT                            = 4613;
    /**
     * GL_SPOT_CUTOFF accepts angles from 0 to 90 degrees, or exactly 180, which means the light is
     * not a spotlight. The three attenuation factors divide the light by constant + linear * d +
     * quadratic * d^2, e.g. factors 1, 0 and 0 leave it unattenuated at any distance d.
     */
    int     GL_SPOT_CUTOFF                              = 4614;
    int     GL_CONSTANT_ATTENUATION                     = 4615;
    int     GL_LINEAR_ATTENUATION                       = 4616;
    int     GL_QUADRATIC_ATTENUATION                    = 4617;
    /**
     * GL_COMPILE only records a display list, while GL_COMPILE_AND_EXECUTE also runs each command
     * as it is recorded.
     */
    int     GL_COMPILE                                  = 4864;
    int     GL_COMPILE_AND_EXECUTE                      = 4865;
    /**
     * The sixteen logic operations run consecutively from 5376 (GL_CLEAR) to 5391 (GL_SET), so
     * value minus GL_CLEAR gives an index from 0 to 15, e.g. GL_XOR is 5382 - 5376 = 6. This
     * GL_CLEAR is a logic operation, unrelated to the buffer-clear bits.
     */
    int     GL_CLEAR                                    = 5376;
    int     GL_AND                                      = 5377;
    int     GL_AND_REVERSE                              = 5378;
    int     GL_COPY                                     = 5379;
    int     GL_AND_INVERTED                             = 5380;
    int     GL_NOOP                                     = 5381;
    int     GL_XOR                                      = 5382;
    int     GL_OR                                       = 5383;
    int     GL_NOR                                      = 5384;
    int     GL_EQUIV                                    = 5385;
    int     GL_INVERT                                   = 5386;
    int     GL_OR_REVERSE                               = 5387;
    int     GL_COPY_INVERTED                            = 5388;
    int     GL_OR_INVERTED                              = 5389;
    int     GL_NAND                                     = 5390;
    int     GL_SET                                      = 5391;
    /**
     * The material-only parameters run from 5632 to 5635, while GL_AMBIENT, GL_DIFFUSE and
     * GL_SPECULAR come from the light block. GL_AMBIENT_AND_DIFFUSE sets the ambient and diffuse
     * colors in one call.
     */
    int     GL_EMISSION                                 = 5632;
    int     GL_SHININESS                                = 5633;
    int     GL_AMBIENT_AND_DIFFUSE                      = 5634;
    int     GL_COLOR_INDEXES                            = 5635;
    /**
     * The matrix modes GL_MODELVIEW, GL_PROJECTION and GL_TEXTURE run from 5888 to 5890.
     * GL_MODELVIEW0_ARB, further down, repeats 5888, so the two names cannot both be case labels
     * in one switch.
     */
    int     GL_MODELVIEW                                = 5888;
    int     GL_PROJECTION                               = 5889;
    int     GL_TEXTURE                                  = 5890;
    /**
     * GL_COLOR, GL_DEPTH and GL_STENCIL (6144 to 6146) choose which buffer a pixel copy moves.
     * They are a different family from the clear bits 16384, 256 and 1024.
     */
    int     GL_COLOR                                    = 6144;
    int     GL_DEPTH                                    = 6145;
    int     GL_STENCIL                                  = 6146;
    /**
     * The pixel formats run from 6400 to 6410. With GL_UNSIGNED_BYTE data, the bytes per pixel
     * equal the component count: 1 for GL_RED or GL_LUMINANCE, 2 for GL_LUMINANCE_ALPHA, 3 for
     * GL_RGB and 4 for GL_RGBA. A 64 by 64 RGBA image is therefore 64 * 64 * 4 = 16384 bytes.
     */
    int     GL_COLOR_INDEX                              = 6400;
    int     GL_STENCIL_INDEX                            = 6401;
    int     GL_DEPTH_COMPONENT                          = 6402;
    int     GL_RED                                      = 6403;
    int     GL_GREEN                                    = 6404;
    int     GL_BLUE                                     = 6405;
    int     GL_ALPHA                                    = 6406;
    int     GL_RGB                                      = 6407;
    int     GL_RGBA                                     = 6408;
    int     GL_LUMINANCE                                = 6409;
    int     GL_LUMINANCE_ALPHA                          = 6410;
    int     GL_BITMAP                                   = 6656;
    /**
     * The polygon modes GL_POINT, GL_LINE and GL_FILL (6912 to 6914) are not the primitive modes
     * GL_POINTS and GL_LINES (0 and 1). Passing a primitive mode where a polygon mode is expected
     * still compiles, since both are plain ints.
     */
    int     GL_POINT                                    = 6912;
    int     GL_LINE                                     = 6913;
    int     GL_FILL                                     = 6914;
    /**
     * The render modes GL_RENDER, GL_FEEDBACK and GL_SELECT run from 7168 to 7170. Feedback and
     * selection need their buffers set up before the mode switch, and the switch back to GL_RENDER
     * returns the count of values or hit records written.
     */
    int     GL_RENDER                                   = 7168;
    int     GL_FEEDBACK                                 = 7169;
    int     GL_SELECT                                   = 7170;
    int     GL_FLAT                                     = 7424;
    int     GL_SMOOTH                                   = 7425;
    /**
     * The stencil operations run consecutively from 7680 to 7683. GL_INCR and GL_DECR clamp at the
     * top and bottom of the stencil range, e.g. with 8 stencil bits GL_INCR leaves 255 at 255.
     * GL_ZERO and GL_INVERT are also accepted and are declared in other blocks.
     */
    int     GL_KEEP                                     = 7680;
    int     GL_REPLACE                                  = 7681;
    int     GL_INCR                                     = 7682;
    int     GL_DECR                                     = 7683;
    /**
     * GL_VENDOR, GL_RENDERER, GL_VERSION and GL_EXTENSIONS (7936 to 7939) name string results.
     * They go through the string query, not the numeric getters, which do not accept them.
     */
    int     GL_VENDOR                                   = 7936;
    int     GL_RENDERER                                 = 7937;
    int     GL_VERSION                                  = 7938;
    int     GL_EXTENSIONS                               = 7939;
    int     GL_S                                        = 8192;
    int     GL_T                                        = 8193;
    int     GL_R                                        = 8194;
    int     GL_Q                                        = 8195;
    /**
     * GL_MODULATE and GL_DECAL are two of the texture environment modes. GL_REPLACE and GL_BLEND,
     * declared in other blocks, are further values for the same GL_TEXTURE_ENV_MODE parameter.
     * That parameter and GL_TEXTURE_ENV_COLOR are set on the GL_TEXTURE_ENV target, 8960.
     */
    int     GL_MODULATE                                 = 8448;
    int     GL_DECAL                                    = 8449;
    int     GL_TEXTURE_ENV_MODE                         = 8704;
    int     GL_TEXTURE_ENV_COLOR                        = 8705;
    int     GL_TEXTURE_ENV                              = 8960;
    /**
     * The generation modes GL_EYE_LINEAR, GL_OBJECT_LINEAR and GL_SPHERE_MAP (9216 to 9218) are
     * values for GL_TEXTURE_GEN_MODE. GL_NORMAL_MAP_ARB and GL_REFLECTION_MAP_ARB at 34065 and
     * 34066 are two more. GL_OBJECT_PLANE and GL_EYE_PLANE each take four plane coefficients.
     */
    int     GL_EYE_LINEAR                               = 9216;
    int     GL_OBJECT_LINEAR                            = 9217;
    int     GL_SPHERE_MAP                               = 9218;
    int     GL_TEXTURE_GEN_MODE                         = 9472;
    int     GL_OBJECT_PLANE                             = 9473;
    int     GL_EYE_PLANE                                = 9474;
    /**
     * GL_NEAREST and GL_LINEAR work as both magnification and minification filters, while the four
     * mipmap filters from 9984 to 9987 work only for minification. The minification filter starts
     * as GL_NEAREST_MIPMAP_LINEAR, so a texture with only level 0 uploaded stays incomplete until
     * that filter is changed or the lower levels exist.
     */
    int     GL_NEAREST                                  = 9728;
    int     GL_LINEAR                                   = 9729;
    int     GL_NEAREST_MIPMAP_NEAREST                   = 9984;
    int     GL_LINEAR_MIPMAP_NEAREST                    = 9985;
    int     GL_NEAREST_MIPMAP_LINEAR                    = 9986;
    int     GL_LINEAR_MIPMAP_LINEAR                     = 9987;
    /**
     * The filter and wrap parameter names run from 10240 to 10243. GL_TEXTURE_WRAP_R is at 32882,
     * so code that loops over wrap parameters by adding to GL_TEXTURE_WRAP_S reaches S and T only.
     */
    int     GL_TEXTURE_MAG_FILTER                       = 10240;
    int     GL_TEXTURE_MIN_FILTER                       = 10241;
    int     GL_TEXTURE_WRAP_S                           = 10242;
    int     GL_TEXTURE_WRAP_T                           = 10243;
    /**
     * GL_CLAMP (10496) and GL_REPEAT (10497) are the wrap modes in this block. GL_CLAMP_TO_BORDER
     * (33069) and GL_CLAMP_TO_EDGE (33071) are declared further down, with the border mode the
     * lower of the two values.
     */
    int     GL_CLAMP                                    = 10496;
    int     GL_REPEAT                                   = 10497;
    /**
     * The client attribute bits are 1 and 2, the same values as GL_CURRENT_BIT and GL_POINT_BIT,
     * so only the function they are passed to tells the families apart. GL_CLIENT_ALL_ATTRIB_BITS
     * is -1, which in two's complement sets all 32 bits. Being a negative int, it fails any check
     * written as mask > 0.
     */
    int     GL_CLIENT_PIXEL_STORE_BIT                   = 1;
    int     GL_CLIENT_VERTEX_ARRAY_BIT                  = 2;
    int     GL_CLIENT_ALL_ATTRIB_BITS                   = -1;
    /**
     * The three polygon-offset enable flags are not consecutive: POINT is 10753, LINE is 10754 and
     * FILL is 32823. GL_POLYGON_OFFSET_UNITS is 10752, while GL_POLYGON_OFFSET_FACTOR is 32824,
     * next to FILL instead of beside UNITS.
     */
    int     GL_POLYGON_OFFSET_FACTOR                    = 32824;
    int     GL_POLYGON_OFFSET_UNITS                     = 10752;
    int     GL_POLYGON_OFFSET_POINT                     = 10753;
    int     GL_POLYGON_OFFSET_LINE                      = 10754;
    int     GL_POLYGON_OFFSET_FILL                      = 32823;
    /**
     * The sized internal formats run from 32827 to 32859, except GL_R3_G3_B2 at 10768. Each name's
     * digits give the bits it requests per component, e.g. GL_RGB5_A1 asks for 5 + 5 + 5 + 1 = 16
     * bits per texel and GL_RGBA8 for 32. The implementation may store a different size.
     */
    int     GL_ALPHA4                                   = 32827;
    int     GL_ALPHA8                                   = 32828;
    int     GL_ALPHA12                                  = 32829;
    int     GL_ALPHA16                                  = 32830;
    int     GL_LUMINANCE4                               = 32831;
    int     GL_LUMINANCE8                               = 32832;
    int     GL_LUMINANCE12                              = 32833;
    int     GL_LUMINANCE16                              = 32834;
    int     GL_LUMINANCE4_ALPHA4                        = 32835;
    int     GL_LUMINANCE6_ALPHA2                        = 32836;
    int     GL_LUMINANCE8_ALPHA8                        = 32837;
    int     GL_LUMINANCE12_ALPHA4                       = 32838;
    int     GL_LUMINANCE12_ALPHA12                      = 32839;
    int     GL_LUMINANCE16_ALPHA16                      = 32840;
    /**
     * GL_INTENSITY stores one value that is read as red, green, blue and alpha alike. GL_LUMINANCE
     * uses its one value for the three color channels only, and alpha reads as 1.
     */
    int     GL_INTENSITY                                = 32841;
    int     GL_INTENSITY4                               = 32842;
    int     GL_INTENSITY8                               = 32843;
    int     GL_INTENSITY12                              = 32844;
    int     GL_INTENSITY16                              = 32845;
    int     GL_R3_G3_B2                                 = 10768;
    int     GL_RGB4                                     = 32847;
    int     GL_RGB5                                     = 32848;
    int     GL_RGB8                                     = 32849;
    int     GL_RGB10                                    = 32850;
    int     GL_RGB12                                    = 32851;
    int     GL_RGB16                                    = 32852;
    int     GL_RGBA2                                    = 32853;
    int     GL_RGBA4                                    = 32854;
    int     GL_RGB5_A1                                  = 32855;
    int     GL_RGBA8                                    = 32856;
    int     GL_RGB10_A2                                 = 32857;
    int     GL_RGBA12                                   = 32858;
    int     GL_RGBA16                                   = 32859;
    /**
     * The component size queries (32860 to 32865) report the bits the implementation actually
     * chose for a texture level. Comparing them with the digits of the requested sized format
     * shows whether the request was met.
     */
    int     GL_TEXTURE_RED_SIZE                         = 32860;
    int     GL_TEXTURE_GREEN_SIZE                       = 32861;
    int     GL_TEXTURE_BLUE_SIZE                        = 32862;
    int     GL_TEXTURE_ALPHA_SIZE                       = 32863;
    int     GL_TEXTURE_LUMINANCE_SIZE                   = 32864;
    int     GL_TEXTURE_INTENSITY_SIZE                   = 32865;
    /**
     * A proxy target checks whether a texture of a given size and format would be accepted,
     * without storing any data. The check reads back a width of 0 when the texture would not fit.
     * The proxies lie apart: 1D and 2D at 32867 and 32868, 3D at 32880, cube map at 34075.
     */
    int     GL_PROXY_TEXTURE_1D                         = 32867;
    int     GL_PROXY_TEXTURE_2D                         = 32868;
    int     GL_TEXTURE_PRIORITY                         = 32870;
    int     GL_TEXTURE_RESIDENT                         = 32871;
    /**
     * The binding queries return the texture name bound to each target on the active unit.
     * GL_TEXTURE_BINDING_3D is 32874, next to its 1D and 2D siblings, although GL_TEXTURE_3D
     * itself is 32879.
     */
    int     GL_TEXTURE_BINDING_1D                       = 32872;
    int     GL_TEXTURE_BINDING_2D                       = 32873;
    int     GL_TEXTURE_BINDING_3D                       = 32874;
    /**
     * The client array enable flags run from 32884 to 32889, and each array has its own size,
     * type, stride and pointer queries. The normal array has no size query, since normals always
     * have three components. The edge-flag array has only stride and pointer, so the query values
     * are not one step apart per array.
     */
    int     GL_VERTEX_ARRAY                             = 32884;
    int     GL_NORMAL_ARRAY                             = 32885;
    int     GL_COLOR_ARRAY                              = 32886;
    int     GL_INDEX_ARRAY                              = 32887;
    int     GL_TEXTURE_COORD_ARRAY                      = 32888;
    int     GL_EDGE_FLAG_ARRAY                          = 32889;
    int     GL_VERTEX_ARRAY_SIZE                        = 32890;
    int     GL_VERTEX_ARRAY_TYPE                        = 32891;
    int     GL_VERTEX_ARRAY_STRIDE                      = 32892;
    int     GL_NORMAL_ARRAY_TYPE                        = 32894;
    int     GL_NORMAL_ARRAY_STRIDE                      = 32895;
    int     GL_COLOR_ARRAY_SIZE                         = 32897;
    int     GL_COLOR_ARRAY_TYPE                         = 32898;
    int     GL_COLOR_ARRAY_STRIDE                       = 32899;
    int     GL_INDEX_ARRAY_TYPE                         = 32901;
    int     GL_INDEX_ARRAY_STRIDE                       = 32902;
    int     GL_TEXTURE_COORD_ARRAY_SIZE                 = 32904;
    int     GL_TEXTURE_COORD_ARRAY_TYPE                 = 32905;
    int     GL_TEXTURE_COORD_ARRAY_STRIDE               = 32906;
    int     GL_EDGE_FLAG_ARRAY_STRIDE                   = 32908;
    int     GL_VERTEX_ARRAY_POINTER                     = 32910;
    int     GL_NORMAL_ARRAY_POINTER                     = 32911;
    int     GL_COLOR_ARRAY_POINTER                      = 32912;
    int     GL_INDEX_ARRAY_POINTER                      = 32913;
    int     GL_TEXTURE_COORD_ARRAY_POINTER              = 32914;
    int     GL_EDGE_FLAG_ARRAY_POINTER                  = 32915;
    /**
     * The interleaved-array formats are fourteen consecutive values from 10784 to 10797, and each
     * name spells the vertex layout. For example, GL_T2F_C4UB_V3F packs 2 floats of texture
     * coordinates, 4 unsigned bytes of color and 3 floats of position, a stride of 8 + 4 + 12 = 24
     * bytes per vertex.
     */
    int     GL_V2F                                      = 10784;
    int     GL_V3F                                      = 10785;
    int     GL_C4UB_V2F                                 = 10786;
    int     GL_C4UB_V3F                                 = 10787;
    int     GL_C3F_V3F                                  = 10788;
    int     GL_N3F_V3F                                  = 10789;
    int     GL_C4F_N3F_V3F                              = 10790;
    int     GL_T2F_V3F                                  = 10791;
    int     GL_T4F_V4F                                  = 10792;
    int     GL_T2F_C4UB_V3F                             = 10793;
    int     GL_T2F_C3F_V3F                              = 10794;
    int     GL_T2F_N3F_V3F                              = 10795;
    int     GL_T2F_C4F_N3F_V3F                          = 10796;
    int     GL_T4F_C4F_N3F_V4F                          = 10797;
    /**
     * GL_LOGIC_OP repeats 3057 from GL_INDEX_LOGIC_OP, and GL_TEXTURE_COMPONENTS repeats 4099 from
     * GL_TEXTURE_INTERNAL_FORMAT. Each pair is two names for one value, so naming both members of
     * a pair as case labels in one switch fails to compile.
     */
    int     GL_LOGIC_OP                                 = 3057;
    int     GL_TEXTURE_COMPONENTS                       = 4099;
    /**
     * The constant-color blend factors run from 32769 to 32772, with GL_BLEND_COLOR at 32773. The
     * blend equations are not contiguous, because GL_BLEND_EQUATION (32777) sits between GL_MAX
     * (32776) and GL_FUNC_SUBTRACT (32778). GL_FUNC_ADD is the starting equation.
     */
    int     GL_CONSTANT_COLOR                           = 32769;
    int     GL_ONE_MINUS_CONSTANT_COLOR                 = 32770;
    int     GL_CONSTANT_ALPHA                           = 32771;
    int     GL_ONE_MINUS_CONSTANT_ALPHA                 = 32772;
    int     GL_BLEND_COLOR                              = 32773;
    int     GL_FUNC_ADD                                 = 32774;
    int     GL_MIN                                      = 32775;
    int     GL_MAX                                      = 32776;
    int     GL_BLEND_EQUATION                           = 32777;
    int     GL_FUNC_SUBTRACT                            = 32778;
    int     GL_FUNC_REVERSE_SUBTRACT                    = 32779;
    /**
     * The convolution filter targets are 32784 to 32786 and their parameters 32787 to 32789.
     * GL_REDUCE (32790) is a border mode that shrinks the output by the filter size less one, e.g.
     * a 3 by 3 filter on a 10 by 10 image gives 8 by 8.
     */
    int     GL_CONVOLUTION_1D                           = 32784;
    int     GL_CONVOLUTION_2D                           = 32785;
    int     GL_SEPARABLE_2D                             = 32786;
    int     GL_CONVOLUTION_BORDER_MODE                  = 32787;
    int     GL_CONVOLUTION_FILTER_SCALE                 = 32788;
    int     GL_CONVOLUTION_FILTER_BIAS                  = 32789;
    int     GL_REDUCE                                   = 32790;
    int     GL_CONVOLUTION_FORMAT                       = 32791;
    int     GL_CONVOLUTION_WIDTH                        = 32792;
    int     GL_CONVOLUTION_HEIGHT                       = 32793;
    int     GL_MAX_CONVOLUTION_WIDTH                    = 32794;
    int     GL_MAX_CONVOLUTION_HEIGHT                   = 32795;
    /**
     * The post-convolution scales (32796 to 32799) and biases (32800 to 32803) both follow red,
     * green, blue, alpha order. So each bias is its scale + 4, e.g. GL_POST_CONVOLUTION_BLUE_SCALE
     * 32798 + 4 = 32802 = GL_POST_CONVOLUTION_BLUE_BIAS.
     */
    int     GL_POST_CONVOLUTION_RED_SCALE               = 32796;
    int     GL_POST_CONVOLUTION_GREEN_SCALE             = 32797;
    int     GL_POST_CONVOLUTION_BLUE_SCALE              = 32798;
    int     GL_POST_CONVOLUTION_ALPHA_SCALE             = 32799;
    int     GL_POST_CONVOLUTION_RED_BIAS                = 32800;
    int     GL_POST_CONVOLUTION_GREEN_BIAS              = 32801;
    int     GL_POST_CONVOLUTION_BLUE_BIAS               = 32802;
    int     GL_POST_CONVOLUTION_ALPHA_BIAS              = 32803;
    /**
     * The histogram target, proxy and queries run from 32804 to 32813. GL_HISTOGRAM_SINK reports
     * whether pixels are dropped after they are counted, which is also what GL_MINMAX_SINK reports
     * for the min/max stage.
     */
    int     GL_HISTOGRAM                                = 32804;
    int     GL_PROXY_HISTOGRAM                          = 32805;
    int     GL_HISTOGRAM_WIDTH                          = 32806;
    int     GL_HISTOGRAM_FORMAT                         = 32807;
    int     GL_HISTOGRAM_RED_SIZE                       = 32808;
    int     GL_HISTOGRAM_GREEN_SIZE                     = 32809;
    int     GL_HISTOGRAM_BLUE_SIZE                      = 32810;
    int     GL_HISTOGRAM_ALPHA_SIZE                     = 32811;
    int     GL_HISTOGRAM_LUMINANCE_SIZE                 = 32812;
    int     GL_HISTOGRAM_SINK                           = 32813;
    int     GL_MINMAX                                   = 32814;
    int     GL_MINMAX_FORMAT                            = 32815;
    int     GL_MINMAX_SINK                              = 32816;
    /**
     * GL_TABLE_TOO_LARGE is an error code returned by the error query, even though it lies at
     * 32817, far from the 1280 to 1286 run. The next two values, 33000 and 33001, are the vertex
     * and index counts suggested as limits for ranged element draws.
     */
    int     GL_TABLE_TOO_LARGE                          = 32817;
    int     GL_MAX_ELEMENTS_VERTICES                    = 33000;
    int     GL_MAX_ELEMENTS_INDICES                     = 33001;
    /**
     * In each packed pixel type the digits are field widths that add up to the size of the type:
     * 3+3+2 = 8 for a byte, 4+4+4+4 and 5+5+5+1 = 16 for a short, 8+8+8+8 and 10+10+10+2 = 32 for
     * an int. The _REV forms from 33634 store the fields in reverse order. GL_UNSIGNED_SHORT_5_6_5
     * (33635) sits among the REV values even though it is not one.
     */
    int     GL_UNSIGNED_BYTE_3_3_2                      = 32818;
    int     GL_UNSIGNED_SHORT_4_4_4_4                   = 32819;
    int     GL_UNSIGNED_SHORT_5_5_5_1                   = 32820;
    int     GL_UNSIGNED_INT_8_8_8_8                     = 32821;
    int     GL_UNSIGNED_INT_10_10_10_2                  = 32822;
    /**
     * Like GL_NORMALIZE (2977), GL_RESCALE_NORMAL is an enable flag for the lighting normals. It
     * scales each normal by a factor taken from the modelview matrix instead of renormalizing it
     * per vertex, which gives unit normals only while the matrix scales uniformly.
     */
    int     GL_RESCALE_NORMAL                           = 32826;
    int     GL_UNSIGNED_BYTE_2_3_3_REV                  = 33634;
    int     GL_UNSIGNED_SHORT_5_6_5                     = 33635;
    int     GL_UNSIGNED_SHORT_5_6_5_REV                 = 33636;
    int     GL_UNSIGNED_SHORT_4_4_4_4_REV               = 33637;
    int     GL_UNSIGNED_SHORT_1_5_5_5_REV               = 33638;
    int     GL_UNSIGNED_INT_8_8_8_8_REV                 = 33639;
    int     GL_UNSIGNED_INT_2_10_10_10_REV              = 33640;
    /**
     * The color matrix has its own stack, with GL_COLOR_MATRIX_STACK_DEPTH and
     * GL_MAX_COLOR_MATRIX_STACK_DEPTH next to it. The post-color-matrix scales start at 32948 and
     * the biases at 32952, in red, green, blue order.
     */
    int     GL_COLOR_MATRIX                             = 32945;
    int     GL_COLOR_MATRIX_STACK_DEPTH                 = 32946;
    int     GL_MAX_COLOR_MATRIX_STACK_DEPTH             = 32947;
    int     GL_POST_COLOR_MATRIX_RED_SCALE              = 32948;
    int     GL_POST_COLOR_MATRIX_GREEN_SCALE            = 32949;
    int     GL_POST_COLOR_MATRIX_BLUE_SCALE             = 32950;
    int     GL_POST_COLOR_MATRIX_ALPHA_SCALE            = 32951;
    int     GL_POST_COLOR_MATRIX_RED_BIAS               = 32952;
    int     GL_POST_COLOR_MATRIX_GREEN_BIAS             = 32953;
    int     GL_POST_COLOR_MATRIX_BLUE_BIAS              = 32954;
    /**
     * The three color table targets (32976 to 32978) and their proxies (32979 to 32981) share one
     * order, so each proxy is its target + 3, e.g. GL_COLOR_TABLE 32976 + 3 = 32979 =
     * GL_PROXY_COLOR_TABLE.
     */
    int     GL_COLOR_TABLE                              = 32976;
    int     GL_POST_CONVOLUTION_COLOR_TABLE             = 32977;
    int     GL_POST_COLOR_MATRIX_COLOR_TABLE            = 32978;
    int     GL_PROXY_COLOR_TABLE                        = 32979;
    int     GL_PROXY_POST_CONVOLUTION_COLOR_TABLE       = 32980;
    int     GL_PROXY_POST_COLOR_MATRIX_COLOR_TABLE      = 32981;
    int     GL_COLOR_TABLE_SCALE                        = 32982;
    int     GL_COLOR_TABLE_BIAS                         = 32983;
    int     GL_COLOR_TABLE_FORMAT                       = 32984;
    int     GL_COLOR_TABLE_WIDTH                        = 32985;
    int     GL_COLOR_TABLE_RED_SIZE                     = 32986;
    int     GL_COLOR_TABLE_GREEN_SIZE                   = 32987;
    int     GL_COLOR_TABLE_BLUE_SIZE                    = 32988;
    int     GL_COLOR_TABLE_ALPHA_SIZE                   = 32989;
    int     GL_COLOR_TABLE_LUMINANCE_SIZE               = 32990;
    int     GL_COLOR_TABLE_INTENSITY_SIZE               = 32991;
    int     GL_CLAMP_TO_EDGE                            = 33071;
    int     GL_CLAMP_TO_BORDER                          = 33069;
    /**
     * GL_TEXTURE_MIN_LOD and GL_TEXTURE_MAX_LOD are float limits on the computed level of detail.
     * GL_TEXTURE_BASE_LEVEL and GL_TEXTURE_MAX_LEVEL are integer level numbers, starting at 0 and
     * 1000. A texture uploaded with only levels 0 to 3 is mipmap-incomplete until
     * GL_TEXTURE_MAX_LEVEL is lowered to 3.
     */
    int     GL_TEXTURE_MIN_LOD                          = 33082;
    int     GL_TEXTURE_MAX_LOD                          = 33083;
    int     GL_TEXTURE_BASE_LEVEL                       = 33084;
    int     GL_TEXTURE_MAX_LEVEL                        = 33085;
    /**
     * GL_LIGHT_MODEL_COLOR_CONTROL takes GL_SINGLE_COLOR or GL_SEPARATE_SPECULAR_COLOR. The _EXT
     * names further down hold the same three values, 33272 to 33274, so either spelling gives the
     * same compiled code.
     */
    int     GL_LIGHT_MODEL_COLOR_CONTROL                = 33272;
    int     GL_SINGLE_COLOR                             = 33273;
    int     GL_SEPARATE_SPECULAR_COLOR                  = 33274;
    /**
     * The 3D pixel-store settings do not follow the +16 pack/unpack rule of the 2D ones. Pack is
     * at 32875/32876 and unpack at 32877/32878, only 2 apart.
     */
    int     GL_PACK_SKIP_IMAGES                         = 32875;
    int     GL_PACK_IMAGE_HEIGHT                        = 32876;
    int     GL_UNPACK_SKIP_IMAGES                       = 32877;
    int     GL_UNPACK_IMAGE_HEIGHT                      = 32878;
    /**
     * GL_TEXTURE_DEPTH reports a 3D level's depth in texels, and GL_MAX_3D_TEXTURE_SIZE bounds
     * each of the three dimensions, e.g. a limit of 256 rejects a 512 by 4 by 4 volume.
     */
    int     GL_TEXTURE_3D                               = 32879;
    int     GL_PROXY_TEXTURE_3D                         = 32880;
    int     GL_TEXTURE_DEPTH                            = 32881;
    int     GL_TEXTURE_WRAP_R                           = 32882;
    int     GL_MAX_3D_TEXTURE_SIZE                      = 32883;
    /**
     * Texture unit i is GL_TEXTURE0_ARB + i, e.g. 33984 + 31 = 34015 = GL_TEXTURE31_ARB.
     * Thirty-two units are named here, while GL_MAX_TEXTURE_UNITS_ARB reports how many the
     * implementation accepts, which can be fewer.
     */
    int     GL_TEXTURE0_ARB                             = 33984;
    int     GL_TEXTURE1_ARB                             = 33985;
    int     GL_TEXTURE2_ARB                             = 33986;
    int     GL_TEXTURE3_ARB                             = 33987;
    int     GL_TEXTURE4_ARB                             = 33988;
    int     GL_TEXTURE5_ARB                             = 33989;
    int     GL_TEXTURE6_ARB                             = 33990;
    int     GL_TEXTURE7_ARB                             = 33991;
    int     GL_TEXTURE8_ARB                             = 33992;
    int     GL_TEXTURE9_ARB                             = 33993;
    int     GL_TEXTURE10_ARB                            = 33994;
    int     GL_TEXTURE11_ARB                            = 33995;
    int     GL_TEXTURE12_ARB                            = 33996;
    int     GL_TEXTURE13_ARB                            = 33997;
    int     GL_TEXTURE14_ARB                            = 33998;
    int     GL_TEXTURE15_ARB                            = 33999;
    int     GL_TEXTURE16_ARB                            = 34000;
    int     GL_TEXTURE17_ARB                            = 34001;
    int     GL_TEXTURE18_ARB                            = 34002;
    int     GL_TEXTURE19_ARB                            = 34003;
    int     GL_TEXTURE20_ARB                            = 34004;
    int     GL_TEXTURE21_ARB                            = 34005;
    int     GL_TEXTURE22_ARB                            = 34006;
    int     GL_TEXTURE23_ARB                            = 34007;
    int     GL_TEXTURE24_ARB                            = 34008;
    int     GL_TEXTURE25_ARB                            = 34009;
    int     GL_TEXTURE26_ARB                            = 34010;
    int     GL_TEXTURE27_ARB                            = 34011;
    int     GL_TEXTURE28_ARB                            = 34012;
    int     GL_TEXTURE29_ARB                            = 34013;
    int     GL_TEXTURE30_ARB                            = 34014;
    int     GL_TEXTURE31_ARB                            = 34015;
    /**
     * GL_ACTIVE_TEXTURE_ARB picks the unit that texture binding, enables and environment calls
     * apply to. GL_CLIENT_ACTIVE_TEXTURE_ARB separately picks the unit whose texture-coordinate
     * array the client array calls set, so the two must each be set before their own calls.
     */
    int     GL_ACTIVE_TEXTURE_ARB                       = 34016;
    int     GL_CLIENT_ACTIVE_TEXTURE_ARB                = 34017;
    int     GL_MAX_TEXTURE_UNITS_ARB                    = 34018;
    /**
     * The combine mode is chosen by setting GL_TEXTURE_ENV_MODE to GL_COMBINE_ARB. After that,
     * GL_COMBINE_RGB_ARB and GL_COMBINE_ALPHA_ARB take functions such as GL_REPLACE, GL_MODULATE,
     * GL_ADD, GL_ADD_SIGNED_ARB, GL_INTERPOLATE_ARB or GL_SUBTRACT_ARB. The _EXT names further
     * down hold the same values.
     */
    int     GL_COMBINE_ARB                              = 34160;
    int     GL_COMBINE_RGB_ARB                          = 34161;
    int     GL_COMBINE_ALPHA_ARB                        = 34162;
    /**
     * GL_RGB_SCALE_ARB takes only 1.0, 2.0 or 4.0, e.g. a modulated result of 0.3 becomes 0.6 at
     * scale 2.0. Results above 1 are clamped to 1.
     */
    int     GL_RGB_SCALE_ARB                            = 34163;
    int     GL_ADD_SIGNED_ARB                           = 34164;
    int     GL_INTERPOLATE_ARB                          = 34165;
    int     GL_CONSTANT_ARB                             = 34166;
    int     GL_PRIMARY_COLOR_ARB                        = 34167;
    int     GL_PREVIOUS_ARB                             = 34168;
    /**
     * GL_SUBTRACT_ARB is 34023, outside the 34160 to 34168 block of the other combine names, so a
     * range check on that block does not accept it.
     */
    int     GL_SUBTRACT_ARB                             = 34023;
    /**
     * The combine sources run from 34176 to 34183 for RGB, and the alpha sources are the same
     * slots + 8. The operands follow at + 16 for RGB and + 24 for alpha, e.g. GL_SOURCE2_RGB_ARB
     * 34178 gives 34186 = GL_SOURCE2_ALPHA_ARB and 34194 = GL_OPERAND2_RGB_ARB.
     */
    int     GL_SOURCE0_RGB_ARB                          = 34176;
    int     GL_SOURCE1_RGB_ARB                          = 34177;
    int     GL_SOURCE2_RGB_ARB                          = 34178;
    int     GL_SOURCE3_RGB_ARB                          = 34179;
    int     GL_SOURCE4_RGB_ARB                          = 34180;
    int     GL_SOURCE5_RGB_ARB                          = 34181;
    int     GL_SOURCE6_RGB_ARB                          = 34182;
    int     GL_SOURCE7_RGB_ARB                          = 34183;
    int     GL_SOURCE0_ALPHA_ARB                        = 34184;
    int     GL_SOURCE1_ALPHA_ARB                        = 34185;
    int     GL_SOURCE2_ALPHA_ARB                        = 34186;
    int     GL_SOURCE3_ALPHA_ARB                        = 34187;
    int     GL_SOURCE4_ALPHA_ARB                        = 34188;
    int     GL_SOURCE5_ALPHA_ARB                        = 34189;
    int     GL_SOURCE6_ALPHA_ARB                        = 34190;
    int     GL_SOURCE7_ALPHA_ARB                        = 34191;
    /**
     * The RGB operands accept the four values 768 to 771 from the blend-factor block:
     * GL_SRC_COLOR, its complement, GL_SRC_ALPHA and its complement. The alpha operands accept
     * only the two alpha forms.
     */
    int     GL_OPERAND0_RGB_ARB                         = 34192;
    int     GL_OPERAND1_RGB_ARB                         = 34193;
    int     GL_OPERAND2_RGB_ARB                         = 34194;
    int     GL_OPERAND3_RGB_ARB                         = 34195;
    int     GL_OPERAND4_RGB_ARB                         = 34196;
    int     GL_OPERAND5_RGB_ARB                         = 34197;
    int     GL_OPERAND6_RGB_ARB                         = 34198;
    int     GL_OPERAND7_RGB_ARB                         = 34199;
    int     GL_OPERAND0_ALPHA_ARB                       = 34200;
    int     GL_OPERAND1_ALPHA_ARB                       = 34201;
    int     GL_OPERAND2_ALPHA_ARB                       = 34202;
    int     GL_OPERAND3_ALPHA_ARB                       = 34203;
    int     GL_OPERAND4_ALPHA_ARB                       = 34204;
    int     GL_OPERAND5_ALPHA_ARB                       = 34205;
    int     GL_OPERAND6_ALPHA_ARB                       = 34206;
    int     GL_OPERAND7_ALPHA_ARB                       = 34207;
    /**
     * The transpose matrix queries return the same matrices as GL_MODELVIEW_MATRIX and its
     * siblings, but in row-major order. A Java float[16] filled row by row can therefore be
     * compared or loaded without swapping elements.
     */
    int     GL_TRANSPOSE_MODELVIEW_MATRIX_ARB           = 34019;
    int     GL_TRANSPOSE_PROJECTION_MATRIX_ARB          = 34020;
    int     GL_TRANSPOSE_TEXTURE_MATRIX_ARB             = 34021;
    int     GL_TRANSPOSE_COLOR_MATRIX_ARB               = 34022;
    /**
     * GL_MULTISAMPLE_ARB is the enable flag, and GL_SAMPLE_BUFFERS_ARB and GL_SAMPLES_ARB report
     * whether the framebuffer has multisample storage and how many samples it holds.
     * GL_SAMPLE_COVERAGE_VALUE_ARB is a float from 0 to 1, and GL_SAMPLE_COVERAGE_INVERT_ARB
     * inverts the mask it builds.
     */
    int     GL_MULTISAMPLE_ARB                          = 32925;
    int     GL_SAMPLE_ALPHA_TO_COVERAGE_ARB             = 32926;
    int     GL_SAMPLE_ALPHA_TO_ONE_ARB                  = 32927;
    int     GL_SAMPLE_COVERAGE_ARB                      = 32928;
    int     GL_SAMPLE_BUFFERS_ARB                       = 32936;
    int     GL_SAMPLES_ARB                              = 32937;
    int     GL_SAMPLE_COVERAGE_VALUE_ARB                = 32938;
    int     GL_SAMPLE_COVERAGE_INVERT_ARB               = 32939;
    /**
     * GL_MULTISAMPLE_BIT_ARB is 536870912 = 2^29, and 536870912 & 1048575 = 0, so this bit lies
     * outside the twenty bits of GL_ALL_ATTRIB_BITS. It has to be or-ed into an attribute mask on
     * its own when its state is meant to be saved.
     */
    int     GL_MULTISAMPLE_BIT_ARB                      = 536870912;
    /**
     * GL_NORMAL_MAP_ARB and GL_REFLECTION_MAP_ARB are texture-generation modes, usually used with
     * cube maps. GL_NORMAL_MAP_NV and GL_REFLECTION_MAP_NV further down hold the same values,
     * 34065 and 34066.
     */
    int     GL_NORMAL_MAP_ARB                           = 34065;
    int     GL_REFLECTION_MAP_ARB                       = 34066;
    /**
     * The six cube faces run consecutively from 34069 in the order +X, -X, +Y, -Y, +Z, -Z. So face
     * i is GL_TEXTURE_CUBE_MAP_POSITIVE_X_ARB + i, e.g. i = 3 gives 34072 = NEGATIVE_Y. The faces,
     * not GL_TEXTURE_CUBE_MAP_ARB itself, are the targets for uploading image data.
     */
    int     GL_TEXTURE_CUBE_MAP_ARB                     = 34067;
    int     GL_TEXTURE_BINDING_CUBE_MAP_ARB             = 34068;
    int     GL_TEXTURE_CUBE_MAP_POSITIVE_X_ARB          = 34069;
    int     GL_TEXTURE_CUBE_MAP_NEGATIVE_X_ARB          = 34070;
    int     GL_TEXTURE_CUBE_MAP_POSITIVE_Y_ARB          = 34071;
    int     GL_TEXTURE_CUBE_MAP_NEGATIVE_Y_ARB          = 34072;
    int     GL_TEXTURE_CUBE_MAP_POSITIVE_Z_ARB          = 34073;
    int     GL_TEXTURE_CUBE_MAP_NEGATIVE_Z_ARB          = 34074;
    int     GL_PROXY_TEXTURE_CUBE_MAP_ARB               = 34075;
    int     GL_MAX_CUBE_MAP_TEXTURE_SIZE_ARB            = 34076;
    /**
     * The generic compressed formats from 34025 to 34030 let the implementation choose the
     * compression scheme. GL_TEXTURE_COMPRESSION_HINT_ARB takes the usual hint values to weigh
     * speed against quality.
     */
    int     GL_COMPRESSED_ALPHA_ARB                     = 34025;
    int     GL_COMPRESSED_LUMINANCE_ARB                 = 34026;
    int     GL_COMPRESSED_LUMINANCE_ALPHA_ARB           = 34027;
    int     GL_COMPRESSED_INTENSITY_ARB                 = 34028;
    int     GL_COMPRESSED_RGB_ARB                       = 34029;
    int     GL_COMPRESSED_RGBA_ARB                      = 34030;
    int     GL_TEXTURE_COMPRESSION_HINT_ARB             = 34031;
    /**
     * GL_TEXTURE_IMAGE_SIZE_ARB gives the byte size of a compressed level. The formats list must
     * be read in two steps: first GL_NUM_COMPRESSED_TEXTURE_FORMATS_ARB for the count, then a
     * buffer of that many ints filled through GL_COMPRESSED_TEXTURE_FORMATS_ARB.
     */
    int     GL_TEXTURE_IMAGE_SIZE_ARB                   = 34464;
    int     GL_TEXTURE_COMPRESSED_ARB                   = 34465;
    int     GL_NUM_COMPRESSED_TEXTURE_FORMATS_ARB       = 34466;
    int     GL_COMPRESSED_TEXTURE_FORMATS_ARB           = 34467;
    /**
     * The vertex-blend names cover the weighted blending of several modelview matrices per vertex.
     * GL_WEIGHT_SUM_UNITY_ARB, when enabled, derives the last weight so that all weights sum to 1,
     * e.g. given weights 0.2 and 0.5, the third is 0.3.
     */
    int     GL_MAX_VERTEX_UNITS_ARB                     = 34468;
    int     GL_ACTIVE_VERTEX_UNITS_ARB                  = 34469;
    int     GL_WEIGHT_SUM_UNITY_ARB                     = 34470;
    int     GL_VERTEX_BLEND_ARB                         = 34471;
    int     GL_CURRENT_WEIGHT_ARB                       = 34472;
    int     GL_WEIGHT_ARRAY_TYPE_ARB                    = 34473;
    int     GL_WEIGHT_ARRAY_STRIDE_ARB                  = 34474;
    int     GL_WEIGHT_ARRAY_SIZE_ARB                    = 34475;
    int     GL_WEIGHT_ARRAY_POINTER_ARB                 = 34476;
    int     GL_WEIGHT_ARRAY_ARB                         = 34477;
    /**
     * GL_MODELVIEW0_ARB equals GL_MODELVIEW (5888), and GL_MODELVIEW1_ARB is 34058. Only matrices
     * 2 to 31 are consecutive, from 34594, so for i of 2 or more, matrix i is 34594 + (i - 2),
     * e.g. i = 31 gives 34623. Matrices 0 and 1 need their own names.
     */
    int     GL_MODELVIEW0_ARB                           = 5888;
    int     GL_MODELVIEW1_ARB                           = 34058;
    int     GL_MODELVIEW2_ARB                           = 34594;
    int     GL_MODELVIEW3_ARB                           = 34595;
    int     GL_MODELVIEW4_ARB                           = 34596;
    int     GL_MODELVIEW5_ARB                           = 34597;
    int     GL_MODELVIEW6_ARB                           = 34598;
    int     GL_MODELVIEW7_ARB                           = 34599;
    int     GL_MODELVIEW8_ARB                           = 34600;
    int     GL_MODELVIEW9_ARB                           = 34601;
    int     GL_MODELVIEW10_ARB                          = 34602;
    int     GL_MODELVIEW11_ARB                          = 34603;
    int     GL_MODELVIEW12_ARB                          = 34604;
    int     GL_MODELVIEW13_ARB                          = 34605;
    int     GL_MODELVIEW14_ARB                          = 34606;
    int     GL_MODELVIEW15_ARB                          = 34607;
    int     GL_MODELVIEW16_ARB                          = 34608;
    int     GL_MODELVIEW17_ARB                          = 34609;
    int     GL_MODELVIEW18_ARB                          = 34610;
    int     GL_MODELVIEW19_ARB                          = 34611;
    int     GL_MODELVIEW20_ARB                          = 34612;
    int     GL_MODELVIEW21_ARB                          = 34613;
    int     GL_MODELVIEW22_ARB                          = 34614;
    int     GL_MODELVIEW23_ARB                          = 34615;
    int     GL_MODELVIEW24_ARB                          = 34616;
    int     GL_MODELVIEW25_ARB                          = 34617;
    int     GL_MODELVIEW26_ARB                          = 34618;
    int     GL_MODELVIEW27_ARB                          = 34619;
    int     GL_MODELVIEW28_ARB                          = 34620;
    int     GL_MODELVIEW29_ARB                          = 34621;
    int     GL_MODELVIEW30_ARB                          = 34622;
    int     GL_MODELVIEW31_ARB                          = 34623;
    /**
     * The digits in the depth texture formats give the requested bits per texel: 16, 24 or 32.
     * GL_TEXTURE_DEPTH_SIZE_ARB reports the bits actually stored.
     */
    int     GL_DEPTH_COMPONENT16_ARB                    = 33189;
    int     GL_DEPTH_COMPONENT24_ARB                    = 33190;
    int     GL_DEPTH_COMPONENT32_ARB                    = 33191;
    int     GL_TEXTURE_DEPTH_SIZE_ARB                   = 34890;
    int     GL_DEPTH_TEXTURE_MODE_ARB                   = 34891;
    /**
     * GL_TEXTURE_COMPARE_MODE_ARB takes GL_NONE or GL_COMPARE_R_TO_TEXTURE_ARB.
     * GL_TEXTURE_COMPARE_FUNC_ARB takes one of the comparison values from 512 to 519, and
     * GL_DEPTH_TEXTURE_MODE_ARB takes GL_LUMINANCE, GL_INTENSITY or GL_ALPHA.
     * GL_TEXTURE_COMPARE_FAIL_VALUE_ARB lies apart, at 32959.
     */
    int     GL_TEXTURE_COMPARE_MODE_ARB                 = 34892;
    int     GL_TEXTURE_COMPARE_FUNC_ARB                 = 34893;
    int     GL_COMPARE_R_TO_TEXTURE_ARB                 = 34894;
    int     GL_TEXTURE_COMPARE_FAIL_VALUE_ARB           = 32959;
    /**
     * The buffer object targets are GL_ARRAY_BUFFER_ARB (34962) for vertex data and
     * GL_ELEMENT_ARRAY_BUFFER_ARB (34963) for indices. Each binding query is its target + 2, e.g.
     * 34963 + 2 = 34965 = GL_ELEMENT_ARRAY_BUFFER_BINDING_ARB.
     */
    int     GL_BUFFER_SIZE_ARB                          = 34660;
    int     GL_BUFFER_USAGE_ARB                         = 34661;
    int     GL_ARRAY_BUFFER_ARB                         = 34962;
    int     GL_ELEMENT_ARRAY_BUFFER_ARB                 = 34963;
    int     GL_ARRAY_BUFFER_BINDING_ARB                 = 34964;
    int     GL_ELEMENT_ARRAY_BUFFER_BINDING_ARB         = 34965;
    /**
     * The per-array binding queries from 34966 to 34975 report which buffer was bound to the array
     * target when each array's pointer was set. Rebinding the target afterwards does not change
     * them, only setting the pointer again does.
     */
    int     GL_VERTEX_ARRAY_BUFFER_BINDING_ARB          = 34966;
    int     GL_NORMAL_ARRAY_BUFFER_BINDING_ARB          = 34967;
    int     GL_COLOR_ARRAY_BUFFER_BINDING_ARB           = 34968;
    int     GL_INDEX_ARRAY_BUFFER_BINDING_ARB           = 34969;
    int     GL_TEXTURE_COORD_ARRAY_BUFFER_BINDING_ARB   = 34970;
    int     GL_EDGE_FLAG_ARRAY_BUFFER_BINDING_ARB       = 34971;
    int     GL_SECONDARY_COLOR_ARRAY_BUFFER_BINDING_ARB = 34972;
    int     GL_FOG_COORDINATE_ARRAY_BUFFER_BINDING_ARB  = 34973;
    int     GL_WEIGHT_ARRAY_BUFFER_BINDING_ARB          = 34974;
    int     GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING_ARB   = 34975;
    /**
     * GL_READ_ONLY_ARB, GL_WRITE_ONLY_ARB and GL_READ_WRITE_ARB choose the access for mapping a
     * buffer. GL_BUFFER_MAPPED_ARB and GL_BUFFER_MAP_POINTER_ARB report the current mapping, which
     * must be released before the buffer is used for drawing.
     */
    int     GL_READ_ONLY_ARB                            = 35000;
    int     GL_WRITE_ONLY_ARB                           = 35001;
    int     GL_READ_WRITE_ARB                           = 35002;
    int     GL_BUFFER_ACCESS_ARB                        = 35003;
    int     GL_BUFFER_MAPPED_ARB                        = 35004;
    int     GL_BUFFER_MAP_POINTER_ARB                   = 35005;
    /**
     * The usage hints form a three by three grid. STREAM starts at 35040, STATIC at 35044 and
     * DYNAMIC at 35048, and DRAW, READ and COPY add 0, 1 and 2, e.g. DYNAMIC_READ is 35048 + 1 =
     * 35049. 35043 and 35047 have no name here.
     */
    int     GL_STREAM_DRAW_ARB                          = 35040;
    int     GL_STREAM_READ_ARB                          = 35041;
    int     GL_STREAM_COPY_ARB                          = 35042;
    int     GL_STATIC_DRAW_ARB                          = 35044;
    int     GL_STATIC_READ_ARB                          = 35045;
    int     GL_STATIC_COPY_ARB                          = 35046;
    int     GL_DYNAMIC_DRAW_ARB                         = 35048;
    int     GL_DYNAMIC_READ_ARB                         = 35049;
    int     GL_DYNAMIC_COPY_ARB                         = 35050;
    /**
     * An occlusion query counts the samples that pass between its begin and end on the
     * GL_SAMPLES_PASSED_ARB target. Reading GL_QUERY_RESULT_ARB waits until the count is ready, so
     * polling GL_QUERY_RESULT_AVAILABLE_ARB first avoids that wait.
     */
    int     GL_QUERY_COUNTER_BITS_ARB                   = 34916;
    int     GL_CURRENT_QUERY_ARB                        = 34917;
    int     GL_QUERY_RESULT_ARB                         = 34918;
    int     GL_QUERY_RESULT_AVAILABLE_ARB               = 34919;
    int     GL_SAMPLES_PASSED_ARB                       = 35092;
    /**
     * GL_OBJECT_TYPE_ARB returns GL_PROGRAM_OBJECT_ARB (35648) or GL_SHADER_OBJECT_ARB (35656),
     * which tells a handle of the shader-object API which kind of object it refers to.
     */
    int     GL_PROGRAM_OBJECT_ARB                       = 35648;
    int     GL_SHADER_OBJECT_ARB                        = 35656;
    int     GL_OBJECT_TYPE_ARB                          = 35662;
    int     GL_OBJECT_SUBTYPE_ARB                       = 35663;
    /**
     * The uniform type codes run from 35664 to 35684. The float, int and bool vectors each come in
     * sizes 2 to 4 in that order, so an n-component float vector is GL_FLOAT_VEC2_ARB + (n - 2),
     * e.g. n = 4 gives 35666. The sampler types follow from 35677.
     */
    int     GL_FLOAT_VEC2_ARB                           = 35664;
    int     GL_FLOAT_VEC3_ARB                           = 35665;
    int     GL_FLOAT_VEC4_ARB                           = 35666;
    int     GL_INT_VEC2_ARB                             = 35667;
    int     GL_INT_VEC3_ARB                             = 35668;
    int     GL_INT_VEC4_ARB                             = 35669;
    int     GL_BOOL_ARB                                 = 35670;
    int     GL_BOOL_VEC2_ARB                            = 35671;
    int     GL_BOOL_VEC3_ARB                            = 35672;
    int     GL_BOOL_VEC4_ARB                            = 35673;
    int     GL_FLOAT_MAT2_ARB                           = 35674;
    int     GL_FLOAT_MAT3_ARB                           = 35675;
    int     GL_FLOAT_MAT4_ARB                           = 35676;
    int     GL_SAMPLER_1D_ARB                           = 35677;
    int     GL_SAMPLER_2D_ARB                           = 35678;
    int     GL_SAMPLER_3D_ARB                           = 35679;
    int     GL_SAMPLER_CUBE_ARB                         = 35680;
    int     GL_SAMPLER_1D_SHADOW_ARB                    = 35681;
    int     GL_SAMPLER_2D_SHADOW_ARB                    = 35682;
    int     GL_SAMPLER_2D_RECT_ARB                      = 35683;
    int     GL_SAMPLER_2D_RECT_SHADOW_ARB               = 35684;
    /**
     * GL_OBJECT_COMPILE_STATUS_ARB and GL_OBJECT_LINK_STATUS_ARB report success as a nonzero
     * value. GL_OBJECT_INFO_LOG_LENGTH_ARB counts the terminating null, so a log of 10 characters
     * reports 11, and a length of 0 means there is no log.
     */
    int     GL_OBJECT_DELETE_STATUS_ARB                 = 35712;
    int     GL_OBJECT_COMPILE_STATUS_ARB                = 35713;
    int     GL_OBJECT_LINK_STATUS_ARB                   = 35714;
    int     GL_OBJECT_VALIDATE_STATUS_ARB               = 35715;
    int     GL_OBJECT_INFO_LOG_LENGTH_ARB               = 35716;
    int     GL_OBJECT_ATTACHED_OBJECTS_ARB              = 35717;
    int     GL_OBJECT_ACTIVE_UNIFORMS_ARB               = 35718;
    int     GL_OBJECT_ACTIVE_UNIFORM_MAX_LENGTH_ARB     = 35719;
    int     GL_OBJECT_SHADER_SOURCE_LENGTH_ARB          = 35720;
    /**
     * GL_SHADING_LANGUAGE_VERSION_ARB is a string query like GL_VERSION. It goes through the
     * string getter, not the numeric ones.
     */
    int     GL_SHADING_LANGUAGE_VERSION_ARB             = 35724;
    /**
     * GL_ABGR_EXT is a pixel format that stores alpha, blue, green and red in that order. Its
     * value, 32768, is also GL_HINT_BIT.
     */
    int     GL_ABGR_EXT                                 = 32768;
    /**
     * The digits in the paletted formats give the bits per texel index, so the palette holds 2^n
     * entries, e.g. GL_COLOR_INDEX8_EXT indexes 256 colors. GL_TEXTURE_INDEX_SIZE_EXT reports the
     * index size actually stored.
     */
    int     GL_COLOR_INDEX1_EXT                         = 32994;
    int     GL_COLOR_INDEX2_EXT                         = 32995;
    int     GL_COLOR_INDEX4_EXT                         = 32996;
    int     GL_COLOR_INDEX8_EXT                         = 32997;
    int     GL_COLOR_INDEX12_EXT                        = 32998;
    int     GL_COLOR_INDEX16_EXT                        = 32999;
    int     GL_TEXTURE_INDEX_SIZE_EXT                   = 33005;
    /**
     * GL_ARRAY_ELEMENT_LOCK_FIRST_EXT and GL_ARRAY_ELEMENT_LOCK_COUNT_EXT report the range of
     * array elements currently locked for reuse across several draws. A count of 0 means no range
     * is locked.
     */
    int     GL_ARRAY_ELEMENT_LOCK_FIRST_EXT             = 33192;
    int     GL_ARRAY_ELEMENT_LOCK_COUNT_EXT             = 33193;
    /**
     * GL_BGR_EXT and GL_BGRA_EXT store blue before red within each pixel. With unsigned bytes, a
     * pure red RGBA pixel is therefore written as bytes 0, 0, 255, 255 in BGRA.
     */
    int     GL_BGR_EXT                                  = 32992;
    int     GL_BGRA_EXT                                 = 32993;
    /**
     * GL_SHARED_TEXTURE_PALETTE_EXT is an enable flag that makes paletted textures read one shared
     * palette instead of their own.
     */
    int     GL_SHARED_TEXTURE_PALETTE_EXT               = 33275;
    int     GL_LIGHT_MODEL_COLOR_CONTROL_EXT            = 33272;
    int     GL_SINGLE_COLOR_EXT                         = 33273;
    int     GL_SEPARATE_SPECULAR_COLOR_EXT              = 33274;
    /**
     * Each _EXT combine name from here to GL_OPERAND7_ALPHA_EXT has the same value as the matching
     * _ARB name above, so the two spellings compile to identical code. For the same reason, one
     * switch cannot use both spellings as case labels.
     */
    int     GL_COMBINE_EXT                              = 34160;
    int     GL_COMBINE_RGB_EXT                          = 34161;
    int     GL_COMBINE_ALPHA_EXT                        = 34162;
    int     GL_RGB_SCALE_EXT                            = 34163;
    int     GL_ADD_SIGNED_EXT                           = 34164;
    int     GL_INTERPOLATE_EXT                          = 34165;
    int     GL_CONSTANT_EXT                             = 34166;
    int     GL_PRIMARY_COLOR_EXT                        = 34167;
    int     GL_PREVIOUS_EXT                             = 34168;
    int     GL_SOURCE0_RGB_EXT                          = 34176;
    int     GL_SOURCE1_RGB_EXT                          = 34177;
    int     GL_SOURCE2_RGB_EXT                          = 34178;
    int     GL_SOURCE3_RGB_EXT                          = 34179;
    int     GL_SOURCE4_RGB_EXT                          = 34180;
    int     GL_SOURCE5_RGB_EXT                          = 34181;
    int     GL_SOURCE6_RGB_EXT                          = 34182;
    int     GL_SOURCE7_RGB_EXT                          = 34183;
    int     GL_SOURCE0_ALPHA_EXT                        = 34184;
    int     GL_SOURCE1_ALPHA_EXT                        = 34185;
    int     GL_SOURCE2_ALPHA_EXT                        = 34186;
    int     GL_SOURCE3_ALPHA_EXT                        = 34187;
    int     GL_SOURCE4_ALPHA_EXT                        = 34188;
    int     GL_SOURCE5_ALPHA_EXT                        = 34189;
    int     GL_SOURCE6_ALPHA_EXT                        = 34190;
    int     GL_SOURCE7_ALPHA_EXT                        = 34191;
    int     GL_OPERAND0_RGB_EXT                         = 34192;
    int     GL_OPERAND1_RGB_EXT                         = 34193;
    int     GL_OPERAND2_RGB_EXT                         = 34194;
    int     GL_OPERAND3_RGB_EXT                         = 34195;
    int     GL_OPERAND4_RGB_EXT                         = 34196;
    int     GL_OPERAND5_RGB_EXT                         = 34197;
    int     GL_OPERAND6_RGB_EXT                         = 34198;
    int     GL_OPERAND7_RGB_EXT                         = 34199;
    int     GL_OPERAND0_ALPHA_EXT                       = 34200;
    int     GL_OPERAND1_ALPHA_EXT                       = 34201;
    int     GL_OPERAND2_ALPHA_EXT                       = 34202;
    int     GL_OPERAND3_ALPHA_EXT                       = 34203;
    int     GL_OPERAND4_ALPHA_EXT                       = 34204;
    int     GL_OPERAND5_ALPHA_EXT                       = 34205;
    int     GL_OPERAND6_ALPHA_EXT                       = 34206;
    int     GL_OPERAND7_ALPHA_EXT                       = 34207;
    /**
     * The S3TC formats pack each 4 by 4 texel block into 8 bytes for DXT1 and 16 bytes for DXT3
     * and DXT5. A 256 by 256 DXT1 image is 64 * 64 * 8 = 32768 bytes, and DXT5 is 65536. Sizes
     * round up to whole blocks, so a 6 by 6 image uses 2 by 2 blocks.
     */
    int     GL_COMPRESSED_RGB_S3TC_DXT1_EXT             = 33776;
    int     GL_COMPRESSED_RGBA_S3TC_DXT1_EXT            = 33777;
    int     GL_COMPRESSED_RGBA_S3TC_DXT3_EXT            = 33778;
    int     GL_COMPRESSED_RGBA_S3TC_DXT5_EXT            = 33779;
    /**
     * GL_NORMAL_MAP_NV and GL_REFLECTION_MAP_NV repeat the _ARB values 34065 and 34066.
     */
    int     GL_NORMAL_MAP_NV                            = 34065;
    int     GL_REFLECTION_MAP_NV                        = 34066;
    /**
     * GL_FOG_COORDINATE_SOURCE_EXT selects GL_FOG_COORDINATE_EXT, an explicit per-vertex fog
     * value, or GL_FRAGMENT_DEPTH_EXT, the fragment's depth. The fog-coordinate array has its own
     * enable, type, stride and pointer names, like the other client arrays.
     */
    int     GL_FOG_COORDINATE_SOURCE_EXT                = 33872;
    int     GL_FOG_COORDINATE_EXT                       = 33873;
    int     GL_FRAGMENT_DEPTH_EXT                       = 33874;
    int     GL_CURRENT_FOG_COORDINATE_EXT               = 33875;
    int     GL_FOG_COORDINATE_ARRAY_TYPE_EXT            = 33876;
    int     GL_FOG_COORDINATE_ARRAY_STRIDE_EXT          = 33877;
    int     GL_FOG_COORDINATE_ARRAY_POINTER_EXT         = 33878;
    int     GL_FOG_COORDINATE_ARRAY_EXT                 = 33879;
    /**
     * The NV and EXT rectangle names share the values 34037 to 34040. Rectangle textures are
     * addressed in texels, not from 0 to 1, so the far corner of a 640 by 480 rectangle texture is
     * at (640, 480), and they have no mipmap levels.
     */
    int     GL_TEXTURE_RECTANGLE_NV                     = 34037;
    int     GL_TEXTURE_BINDING_RECTANGLE_NV             = 34038;
    int     GL_PROXY_TEXTURE_RECTANGLE_NV               = 34039;
    int     GL_MAX_RECTANGLE_TEXTURE_SIZE_NV            = 34040;
    int     GL_TEXTURE_RECTANGLE_EXT                    = 34037;
    int     GL_TEXTURE_BINDING_RECTANGLE_EXT            = 34038;
    int     GL_PROXY_TEXTURE_RECTANGLE_EXT              = 34039;
    int     GL_MAX_RECTANGLE_TEXTURE_SIZE_EXT           = 34040;
    /**
     * GL_INVALID_FRAMEBUFFER_OPERATION_EXT extends the error code run to 1286.
     * GL_MAX_RENDERBUFFER_SIZE_EXT bounds both the width and the height of a renderbuffer.
     */
    int     GL_INVALID_FRAMEBUFFER_OPERATION_EXT        = 1286;
    int     GL_MAX_RENDERBUFFER_SIZE_EXT                = 34024;
    int     GL_FRAMEBUFFER_BINDING_EXT                  = 36006;
    int     GL_RENDERBUFFER_BINDING_EXT                 = 36007;
    /**
     * The attachment queries report what is attached at one attachment point: the object type, its
     * name, and for textures the level, the cube face or the 3D slice.
     */
    int     GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE_EXT   = 36048;
    int     GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME_EXT   = 36049;
    int     GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL_EXT = 36050;
    int     GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE_EXT = 36051;
    int     GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_3D_ZOFFSET_EXT = 36052;
    /**
     * GL_FRAMEBUFFER_COMPLETE_EXT (36053) is the only status that allows drawing to the
     * framebuffer. The values from 36054 to 36061 each name a different failure, so a status check
     * must compare for equality with COMPLETE.
     */
    int     GL_FRAMEBUFFER_COMPLETE_EXT                 = 36053;
    int     GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT_EXT    = 36054;
    int     GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_EXT = 36055;
    int     GL_FRAMEBUFFER_INCOMPLETE_DUPLICATE_ATTACHMENT_EXT = 36056;
    int     GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS_EXT    = 36057;
    int     GL_FRAMEBUFFER_INCOMPLETE_FORMATS_EXT       = 36058;
    int     GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER_EXT   = 36059;
    int     GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER_EXT   = 36060;
    int     GL_FRAMEBUFFER_UNSUPPORTED_EXT              = 36061;
    /**
     * Color attachment i is GL_COLOR_ATTACHMENT0_EXT + i, e.g. 36064 + 15 = 36079. Sixteen are
     * named here, and GL_MAX_COLOR_ATTACHMENTS_EXT reports how many the implementation accepts.
     * The depth (36096) and stencil (36128) attachments are 32 apart from each other, not next to
     * the color ones.
     */
    int     GL_MAX_COLOR_ATTACHMENTS_EXT                = 36063;
    int     GL_COLOR_ATTACHMENT0_EXT                    = 36064;
    int     GL_COLOR_ATTACHMENT1_EXT                    = 36065;
    int     GL_COLOR_ATTACHMENT2_EXT                    = 36066;
    int     GL_COLOR_ATTACHMENT3_EXT                    = 36067;
    int     GL_COLOR_ATTACHMENT4_EXT                    = 36068;
    int     GL_COLOR_ATTACHMENT5_EXT                    = 36069;
    int     GL_COLOR_ATTACHMENT6_EXT                    = 36070;
    int     GL_COLOR_ATTACHMENT7_EXT                    = 36071;
    int     GL_COLOR_ATTACHMENT8_EXT                    = 36072;
    int     GL_COLOR_ATTACHMENT9_EXT                    = 36073;
    int     GL_COLOR_ATTACHMENT10_EXT                   = 36074;
    int     GL_COLOR_ATTACHMENT11_EXT                   = 36075;
    int     GL_COLOR_ATTACHMENT12_EXT                   = 36076;
    int     GL_COLOR_ATTACHMENT13_EXT                   = 36077;
    int     GL_COLOR_ATTACHMENT14_EXT                   = 36078;
    int     GL_COLOR_ATTACHMENT15_EXT                   = 36079;
    int     GL_DEPTH_ATTACHMENT_EXT                     = 36096;
    int     GL_STENCIL_ATTACHMENT_EXT                   = 36128;
    /**
     * GL_FRAMEBUFFER_EXT and GL_RENDERBUFFER_EXT are the bind targets. The renderbuffer width,
     * height and internal format queries from 36162 to 36164 report the storage last allocated for
     * the bound renderbuffer.
     */
    int     GL_FRAMEBUFFER_EXT                          = 36160;
    int     GL_RENDERBUFFER_EXT                         = 36161;
    int     GL_RENDERBUFFER_WIDTH_EXT                   = 36162;
    int     GL_RENDERBUFFER_HEIGHT_EXT                  = 36163;
    int     GL_RENDERBUFFER_INTERNAL_FORMAT_EXT         = 36164;
    /**
     * The digits in the stencil formats give the bits per stencil value: 1, 4, 8 or 16. They go to
     * renderbuffer storage allocation, and GL_RENDERBUFFER_STENCIL_SIZE_EXT reports the bits
     * actually stored.
     */
    int     GL_STENCIL_INDEX1_EXT                       = 36166;
    int     GL_STENCIL_INDEX4_EXT                       = 36167;
    int     GL_STENCIL_INDEX8_EXT                       = 36168;
    int     GL_STENCIL_INDEX16_EXT                      = 36169;
    /**
     * The renderbuffer size queries, from 36176 to 36181, report the bits per channel chosen for
     * the bound renderbuffer in red, green, blue, alpha, depth and stencil order.
     */
    int     GL_RENDERBUFFER_RED_SIZE_EXT                = 36176;
    int     GL_RENDERBUFFER_GREEN_SIZE_EXT              = 36177;
    int     GL_RENDERBUFFER_BLUE_SIZE_EXT               = 36178;
    int     GL_RENDERBUFFER_ALPHA_SIZE_EXT              = 36179;
    int     GL_RENDERBUFFER_DEPTH_SIZE_EXT              = 36180;
    int     GL_RENDERBUFFER_STENCIL_SIZE_EXT            = 36181;
    /**
     * GL_GENERATE_MIPMAP_SGIS is a texture parameter. When it is on, each change to the base level
     * rebuilds the lower levels. GL_TRUE here is a Java boolean, so an int parameter setter needs
     * the literal 1 instead. GL_GENERATE_MIPMAP_HINT_SGIS takes GL_DONT_CARE, GL_FASTEST or
     * GL_NICEST.
     */
    int     GL_GENERATE_MIPMAP_SGIS                     = 33169;
    int     GL_GENERATE_MIPMAP_HINT_SGIS                = 33170;
}
