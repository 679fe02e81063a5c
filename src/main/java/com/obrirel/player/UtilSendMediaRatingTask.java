package com.obrirel.player;

// Runs Util's sendMediaRating lambda with the captured arguments.
public final class UtilSendMediaRatingTask implements Runnable {
    /**
     * The fields are final, so each run uses the values captured at construction. extraValues is
     * not copied.
     */
    public final Util util;
    public final Boolean flag;
    public final String firstValue;
    public final String secondValue;
    public final String thirdValue;
    public final long longValue;
    public final String fourthValue;
    public final String[] extraValues;

    public UtilSendMediaRatingTask(Util util, Boolean flag, String firstValue, String secondValue, String thirdValue,
            long longValue, String fourthValue, String[] extraValues) {
        this.util = util;
        this.flag = flag;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        this.longValue = longValue;
        this.fourthValue = fourthValue;
        this.extraValues = extraValues;
    }

    @Override
    public final void run() {
        // The arguments are passed in constructor order. flag is a boxed Boolean and is handed on
        // as-is, even when null.
        this.util._lambda$sendMediaRating$3$Util(this.flag, this.firstValue, this.secondValue, this.thirdValue,
                this.longValue, this.fourthValue, this.extraValues);
    }
}
