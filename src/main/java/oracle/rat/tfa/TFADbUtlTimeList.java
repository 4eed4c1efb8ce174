package oracle.rat.tfa;

/**
 * One time category of the database-utility schedule: its frequency as given in the catalog, the
 * unit of that frequency and the same interval in seconds.
 *
 * @param <A> type of the frequency (Double)
 * @param <B> type of the unit (String)
 * @param <C> type of the interval in seconds (Integer)
 */
public class TFADbUtlTimeList<A, B, C> {

    private A frequency;
    private B freqUnits;
    private C seconds;

    public TFADbUtlTimeList(A frequency, B freqUnits, C seconds) {
        this.frequency = frequency;
        this.freqUnits = freqUnits;
        this.seconds = seconds;
    }

    public A getFrequency() {
        return frequency;
    }

    public B getFreqUnits() {
        return freqUnits;
    }

    public C getSeconds() {
        return seconds;
    }
}
