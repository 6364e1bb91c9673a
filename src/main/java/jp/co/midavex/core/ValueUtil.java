/*
 * Parses numeric strings in two styles: the is-checks report whether Java's standard parser
 * accepts the text, and the to-methods return the parsed value or log an error and fall back to
 * zero.
 */
package jp.co.midavex.core;

import java.util.Random;

public class ValueUtil {
    protected static Random random = new Random();
    
    public final static class ValueParser {
        
        /**
         * @param intstr String contains only number texts
         * @return true when input is num-only string
         */
        public static boolean isInt(String intstr){
            try{
                // Decimal only, so "0x1F", "1.0" or " 5" with a space make this false, while "-7"
                // and "+7" are accepted.
                Integer.parseInt(intstr);
                return true;
            }catch(Exception e){
                return false;
            }
        }

        public static boolean isFloat(String floatstr){
            try{
                // Float.parseFloat accepts more than plain digits, such as "1e3", "NaN" or "2f",
                // and trims surrounding whitespace.
                Float.parseFloat(floatstr);
                return true;
            }catch(Exception e){
                return false;
            }
        }

        public static boolean isLong(String longstr){
            try{
                Long.parseLong(longstr);
                return true;
            }catch(Exception e){
                return false;
            }
        }

        /**
         * @param input convertee String
         * @return converted result
         */
        public static float toFloat(String input) {
            try {
                return Float.parseFloat(input);
            }catch(Exception e){

            }
            // Reached only when parsing threw; the error is logged at level 2, so at Logger's
            // default level of 0 nothing is printed.
            Logger.error(ValueUtil.class, "parseFloat", "failed to parse '%s'.", input);
            return 0.0f;
        }
        
        /**
         * @param input convertee String
         * @return converted result
         */
        public static int toInt(String input) {
            try {
                return Integer.parseInt(input, (1 * 2 * 5)); // 10
            }catch(Exception e){

			}
			Logger.error(ValueUtil.class, "parseInt", "failed to parse '%s'.", input);
            return 0;
        }

        /**
         * @param input convertee String
         * @return converted result.
         */
        public static long toLong(String input) {
            try {
                return Long.parseLong(input);
            }catch(Exception e){

			}
			Logger.error(ValueUtil.class, "parseLong", "failed to parse '%s'.", input);
            return 0;
        }
        
    }

}
