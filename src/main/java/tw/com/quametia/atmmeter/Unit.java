/*
 * Converts a pressure reading given in pascals into one of eleven display units and supplies the
 * display bounds for each unit and model number. getMax and getMin look up fixed bounds by unit
 * key and model. getValue scales the reading with the unit's VALUE_ factor and checks it against a
 * window hard-coded per unit and model. It then either truncates the value to a fixed number of
 * decimals or returns an error string. All members are static and the class holds no fields that
 * change, so the methods can be called in any order.
 */
package tw.com.quametia.atmmeter;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Unit {
    // 單位
    public final static String MBAR = "mbar";
    /**
     * These lower-case strings are the keys all three methods switch on; matching is exact and
     * case-sensitive, so a key such as "mmHg" or one with a trailing space falls to the default
     * branch.
     */
    public final static String MMHG = "mmhg";
    public final static String PSI = "psi";
    public final static String INHG = "inhg";
    public final static String BAR = "bar";
    public final static String KPA = "kpa";
    public final static String KGCM2 = "kgcm2";
    public final static String INH2O = "inh2o";
    public final static String FTH2O = "fth2o";
    public final static String CMH2O = "cmh2o";
    public final static String OZIN2 = "ozin2";

    // 單位換算值
    public static final double VALUE_MBAR = 0.010000000149011612;   // mbar
    /**
     * Each VALUE_ factor multiplies a pascal reading to give the unit named beside it; for example
     * 1000 Pa times VALUE_KPA 0.001 is 1.0 kPa, and 1000 Pa times VALUE_MBAR is about 10.0 mbar.
     */
    public static final double VALUE_MMHG = 0.0075006169117679; // mmHg
    public static final double VALUE_PSI = 0.00014503774688892298;  // psi
    public static final double VALUE_INHG = 0.0002952998940259917;   // inHg
    public static final double VALUE_BAR = 1.0000000474974514e-05;   // bar
    public static final double VALUE_KPA = 0.001;   // kPa
    public static final double VALUE_KGCM2 = 1.0197162484339205e-05;   // kg/cm^2
    public static final double VALUE_INH2O = 0.004014645610265676;  // inH2O
    public static final double VALUE_FTH2O = 0.0003345538158904528;   // ftH2O
    public static final double VALUE_CMH2O = 0.010197450151953846;   // cmH2O
    public static final double VALUE_OZIN2 = 0.0023206037881304624;   // ozf/in^2

    /**
     * RANGE_ pairs are package-private and within this class are read only by the model 1 branches
     * of getMax and getMin; each MIN is the exact negative of its MAX.
     */
    static final float RANGE_MBAR_MIN = -140.0f;  // mbar
    static final float RANGE_MBAR_MAX = 140.0f;
    static final float RANGE_MMHG_MIN = -105.0f;  // mmHg
    static final float RANGE_MMHG_MAX = 105.0f;
    static final float RANGE_PSI_MIN = -2.5f;   // psi
    static final float RANGE_PSI_MAX = 2.5f;
    static final float RANGE_INHG_MIN = -4.5f;    // inHg
    static final float RANGE_INHG_MAX = 4.5f;
    static final float RANGE_BAR_MIN = -0.15f;  // bar
    static final float RANGE_BAR_MAX = 0.15f;
    static final float RANGE_KPA_MIN = -15.0f;   // kPa
    static final float RANGE_KPA_MAX = 15.0f;
    static final float RANGE_KGCM2_MIN = -0.15f;  // kg/cm2
    static final float RANGE_KGCM2_MAX = 0.15f;
    static final float RANGE_INH2O_MIN = -56.0f;   // inH2O
    static final float RANGE_INH2O_MAX = 56.0f;
    static final float RANGE_FTH2O_MIN = -5.0f;    // ftH2O
    static final float RANGE_FTH2O_MAX = 5.0f;
    static final float RANGE_CMH2O_MIN = -141.0f;   // cmH2O
    static final float RANGE_CMH2O_MAX = 141.0f;
    static final float RANGE_OZIN2_MIN = -35.0f;   // ozf/in^2
    static final float RANGE_OZIN2_MAX = 35.0f;

    /**
     * 取得設定的單位 & 型號的上限值
     *
     * @param currentUnit 目前單位
     * @param model 目前型號
     * @return 上限值, 未知的單位或型號為 0
     */
    public static float getMax(String currentUnit, int model) {
        // Starting at 0 means an unknown unit, or any model other than 1 or 2, returns 0 instead
        // of a bound.
        float max = 0f;

        // A null currentUnit makes this string switch throw NullPointerException before any case
        // is tried.
        switch (currentUnit) {
            case MBAR:
                if (model == 1) {
                    max = RANGE_MBAR_MAX;
                } else if (model == 2) {
                    // Model 2 bounds are inline literals rather than constants, and each is the
                    // negative of the matching literal in getMin; here 5 and -5 mbar.
                    max = 5f;
                }
                break;
            case MMHG:
                if (model == 1) {
                    max = RANGE_MMHG_MAX;
                } else if (model == 2) {
                    max = 3.75f;
                }
                break;
            case PSI:
                if (model == 1) {
                    max = RANGE_PSI_MAX;
                } else if (model == 2) {
                    max = 0.072f;
                }
                break;
            case INHG:
                if (model == 1) {
                    max = RANGE_INHG_MAX;
                } else if (model == 2) {
                    max = 0.1476f;
                }
                break;
            case BAR:
                if (model == 1) {
                    max = RANGE_BAR_MAX;
                } else if (model == 2) {
                    max = 0.005f;
                }
                break;
            case KPA:
                if (model == 1) {
                    max = RANGE_KPA_MAX;
                } else if (model == 2) {
                    max = 0.5f;
                }
                break;
            case KGCM2:
                if (model == 1) {
                    max = RANGE_KGCM2_MAX;
                } else if (model == 2) {
                    max = 0.005f;
                }
                break;
            case INH2O:
                if (model == 1) {
                    max = RANGE_INH2O_MAX;
                } else if (model == 2) {
                    max = 2.006f;
                }
                break;
            case FTH2O:
                if (model == 1) {
                    max = RANGE_FTH2O_MAX;
                } else if (model == 2) {
                    max = 0.1671f;
                }
                break;
            case CMH2O:
                if (model == 1) {
                    max = RANGE_CMH2O_MAX;
                } else if (model == 2) {
                    max = 5.1f;
                }
                break;
            case OZIN2:
                if (model == 1) {
                    max = RANGE_OZIN2_MAX;
                } else if (model == 2) {
                    max = 1.16f;
                }
                break;

            // An unknown unit leaves max at 0; paired with getMin's 0 for the same input, the
            // caller gets a zero-width range.
            default:
                break;
        }



        return  max;
    }

    /**
     * 取得設定的單位 & 型號的下限值
     *
     * @param currentUnit 目前單位
     * @param model 目前型號
     * @return 下限值, 未知的單位或型號為 0
     */
    public static float getMin(String currentUnit, int model) {
        // Mirrors getMax case for case: every bound here is the negation of getMax's for the same
        // unit and model, so the two methods must be edited together to stay symmetric.
        float min = 0f;

        // A null currentUnit throws NullPointerException here as in getMax.
        switch (currentUnit) {
            case MBAR:
                if (model == 1) {
                    min = RANGE_MBAR_MIN;
                } else if (model == 2) {
                    min = -5f;
                }
                break;
            case MMHG:
                if (model == 1) {
                    min = RANGE_MMHG_MIN;
                } else if (model == 2) {
                    min = -3.75f;
                }
                break;
            case PSI:
                if (model == 1) {
                    min = RANGE_PSI_MIN;
                } else if (model == 2) {
                    min = -0.072f;
                }
                break;
            case INHG:
                if (model == 1) {
                    min = RANGE_INHG_MIN;
                } else if (model == 2) {
                    min = -0.1476f;
                }
                break;
            case BAR:
                if (model == 1) {
                    min = RANGE_BAR_MIN;
                } else if (model == 2) {
                    min = -0.005f;
                }
                break;
            case KPA:
                if (model == 1) {
                    min = RANGE_KPA_MIN;
                } else if (model == 2) {
                    min = -0.5f;
                }
                break;
            case KGCM2:
                if (model == 1) {
                    min = RANGE_KGCM2_MIN;
                } else if (model == 2) {
                    min = -0.005f;
                }
                break;
            case INH2O:
                if (model == 1) {
                    min = RANGE_INH2O_MIN;
                } else if (model == 2) {
                    min = -2.006f;
                }
                break;
            case FTH2O:
                if (model == 1) {
                    min = RANGE_FTH2O_MIN;
                } else if (model == 2) {
                    min = -0.1671f;
                }
                break;
            case CMH2O:
                if (model == 1) {
                    min = RANGE_CMH2O_MIN;
                } else if (model == 2) {
                    min = -5.1f;
                }
                break;
            case OZIN2:
                if (model == 1) {
                    min = RANGE_OZIN2_MIN;
                } else if (model == 2) {
                    min = -1.16f;
                }
                break;
            default:
                break;
        }
        return min;
    }

    /**
     * 將帕斯卡值換算成目前單位並格式化 (無條件捨去), 超出範圍時回傳錯誤字串
     */
    public static String getValue(String currentUnit, int model, float pascalValue) {
        // Stays the returned text when no later branch replaces it: a model other than 1 or 2, an
        // unknown unit under model 1, an out-of-window value under model 1, or NaN under either
        // model.
        String result = "ERROR";
        // Remains 0 for an unknown unit because no case assigns it.
        double value = 0;
        // Stays null for an unknown unit or model, which blocks formatting in both model branches
        // below.
        DecimalFormat df = null;

        // range: false:異常值
        boolean range = true;
        // error1: 低於下限, error2: 高於上限 (僅型號 2 使用)
        boolean error1 = true;
        // Both error flags start true and only the model 2 branches reset them, so an unknown unit
        // under model 2 returns ERROR1 while the same unit under model 1 returns ERROR.
        boolean error2 = true;
        switch (currentUnit) {
            case MBAR:
                // Scales the pascal reading by the mbar factor; with 5000 Pa the value is about
                // 50.0, which passes either window below.
                value = Arith.mul(pascalValue, VALUE_MBAR);

                if (model == 1) {
                    // Model 1 uses a closed window with both ends included: 138.0 passes, while
                    // 138.01 fails and the method later returns ERROR.
                    range = (value >= -138.0 && value <= 138.0);

                    df = new DecimalFormat("0.0");
                } else if (model == 2) {
                    // Model 2 also records which side was crossed; NaN makes all three comparisons
                    // false, so a NaN reading ends as ERROR rather than ERROR1 or ERROR2.
                    range = (value >= -344.7 && value <= 344.7);
                    error1 = (value < -344.7);
                    error2 = (value > 344.7);

                    // The pattern fixes how many decimals are shown; for mbar, model 2 shows two
                    // places and model 1 shows one.
                    df = new DecimalFormat("0.00");
                }
                break;

            case MMHG:
                value = Arith.mul(pascalValue, VALUE_MMHG);

                if (model == 1) {
                    range = (value >= -103.5 && value <= 103.5);

                    df = new DecimalFormat("0.0");
                } else if (model == 2) {
                    range = (value >= -258.5 && value <= 258.5);
                    error1 = (value < -258.5);
                    error2 = (value > 258.5);

                    df = new DecimalFormat("0.000");
                }
                break;
            case PSI:
                value = Arith.mul(pascalValue, VALUE_PSI);

                if (model == 1) {
                    range = (value >= -2.001  && value <= 2.001);

                    df = new DecimalFormat("0.000");
                } else if (model == 2) {
                    range = (value >= -5.0 && value <= 5.0);
                    error1 = (value < -5.0);
                    error2 = (value > 5.0);

                    df = new DecimalFormat("0.0000");
                }
                break;
            case INHG:
                value = Arith.mul(pascalValue, VALUE_INHG);

                if (model == 1) {
                    range = (value >= -4.075  && value <= 4.075);

                    df = new DecimalFormat("0.000");
                } else if (model == 2) {
                    range = (value >= -10.18 && value <= 10.18);
                    error1 = (value < -10.18);
                    error2 = (value > 10.18);

                    df = new DecimalFormat("0.0000");
                }
                break;
            case BAR:
                value = Arith.mul(pascalValue, VALUE_BAR);

                if (model == 1) {
                    range = (value >= -0.138 && value <= 0.138);

                    df = new DecimalFormat("0.000");
                } else if (model == 2) {
                    range = (value >= -0.344 && value <= 0.344);
                    error1 = (value < -0.344);
                    error2 = (value > 0.344);

                    // Bar under model 2 uses five decimals, so 0.01234567 bar is shown as 0.01234
                    // after truncation.
                    df = new DecimalFormat("0.00000");
                }
                break;
            case KPA:
                value = Arith.mul(pascalValue, VALUE_KPA);

                if (model == 1) {
                    range = (value >= -13.8 && value <= 13.8);

                    df = new DecimalFormat("0.00");
                } else if (model == 2) {
                    range = (value >= -34.47 && value <= 34.47);
                    error1 = (value < -34.47);
                    error2 = (value > 34.47);

                    df = new DecimalFormat("0.000");
                }
                break;
            case KGCM2:
                value = Arith.mul(pascalValue, VALUE_KGCM2);

                if (model == 1) {
                    range = (value >= -0.14 && value <= 0.14);

                    df = new DecimalFormat("0.000");
                } else if (model == 2) {
                    range = (value >= -0.351 && value <= 0.351);
                    error1 = (value < -0.351);
                    error2 = (value > 0.351);

                    df = new DecimalFormat("0.00000");
                }
                break;
            case INH2O:
                value = Arith.mul(pascalValue, VALUE_INH2O);

                if (model == 1) {
                    range = (value >= -55.4  && value <= 55.4);

                    df = new DecimalFormat("0.00");
                } else if (model == 2) {
                    range = (value >= -138.3 && value <= 138.3);
                    error1 = (value < -138.3);
                    error2 = (value > 138.3);

                    df = new DecimalFormat("0.000");
                }
                break;
            case FTH2O:
                value = Arith.mul(pascalValue, VALUE_FTH2O);

                if (model == 1) {
                    range = (value >= -4.617 && value <= 4.617);

                    df = new DecimalFormat("0.000");
                } else if (model == 2) {
                    range = (value >= -11.53 && value <= 11.53);
                    error1 = (value < -11.53);
                    error2 = (value > 11.53);

                    df = new DecimalFormat("0.0000");
                }
                break;
            case CMH2O:
                value = Arith.mul(pascalValue, VALUE_CMH2O);

                if (model == 1) {
                    range = (value >= -140.7 && value <= 140.7);

                    df = new DecimalFormat("0.0");
                } else if (model == 2) {
                    range = (value >= -351.5 && value <= 351.5);
                    error1 = (value < -351.5);
                    error2 = (value > 351.5);

                    df = new DecimalFormat("0.000");
                }
                break;

            case OZIN2:
                value = Arith.mul(pascalValue, VALUE_OZIN2);

                if (model == 1) {
                    range = (value >= -32.02 && value <= 32.02);

                    df = new DecimalFormat("0.00");
                } else if (model == 2) {
                    range = (value >= -80.0 && value <= 80.0);
                    error1 = (value < -80.0);
                    error2 = (value > 80.0);

                    df = new DecimalFormat("0.000");
                }
                break;

            // An unknown unit keeps value 0, df null and both error flags true, which decides the
            // outcome in the branches below.
            default:
                break;
        }

        // Model 1 has no side-specific errors; it formats only when the unit was known and the
        // value lay inside its window.
        if (model == 1) {
            if (df != null && range) {
                // DOWN truncates toward zero instead of rounding: 12.349 with pattern 0.00 shows
                // 12.34, and -12.349 shows -12.34.
                df.setRoundingMode(RoundingMode.DOWN);
                // Forces '.' as the decimal separator; under a locale that uses ',' the formatted
                // text would make Float.parseFloat below throw NumberFormatException.
                df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
                result = df.format(value);
                // Truncating a small negative such as -0.04 with pattern 0.0 yields -0.0; because
                // == treats 0f and -0f as equal, every zero result is re-formatted from positive
                // 0, giving 0.0 without a sign.
                if (Float.parseFloat(result) == -0f) {
                    result = df.format(0);
                }
            }
        } else if (model == 2) {
            // Side errors are tested before formatting, so a value outside the window reports
            // ERROR1 for the lower bound or ERROR2 for the upper one.
            if (error1) {
                result = "ERROR1";
            } else if (error2) {
                result = "ERROR2";
            } else if (df != null && range) {
                df.setRoundingMode(RoundingMode.DOWN);
                df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
                // Formatting uses the same truncation and US separator as model 1, with the extra
                // decimal places chosen above.
                result = df.format(value);
                // 避免顯示 -0
                if (Float.parseFloat(result) == -0f) {
                    result = df.format(0);
                }
            }
        }

        // The returned text is either the formatted number or one of the literals ERROR, ERROR1 or
        // ERROR2.
        return result;
    }
}
