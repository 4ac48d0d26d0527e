/*
 * Holds the optional SCN and date bounds passed to the LogMiner runtime's start method; every
 * field starts as null, and toString prints only the fields that are set. SCNs are kept as
 * BigDecimal, and the Double setters convert on the way in.
 */
package com.melnodor.sb.adapter.cdc.oracle;

import com.melnodor.sb.Timestamp;

import java.math.BigDecimal;

/**
 * Used by methods calling the LogMiner runtime to start logging.
 * 
 */
public class LogMinerStartOptions {
    /**
     * Each of the four bounds stays null until set, and toString leaves out the null ones.
     */
    private BigDecimal startSCN;
    private BigDecimal endSCN;
    private Timestamp startDate;
    private Timestamp endDate;
    /**
     * Reused by every toString call and cleared first, so text from one call does not carry into
     * the next.
     */
    private StringBuilder sb = new StringBuilder();

    public BigDecimal getStartSCN() {
        return startSCN;
    }

    public void setStartSCN(Double startSCN) {
        // new BigDecimal(double) keeps the double's exact binary value, so 12345.0 becomes 12345;
        // a null Double clears the field.
        this.startSCN = startSCN == null ? null : new BigDecimal(startSCN);
    }

    public void setStartSCN(BigDecimal startSCN) {
        this.startSCN = startSCN;
    }

    public BigDecimal getEndSCN() {
        return endSCN;
    }

    public void setEndSCN(Double endSCN) {
        this.endSCN = endSCN == null ? null : new BigDecimal(endSCN);
    }

    public Timestamp getStartDate() {
        return startDate;
    }

    public void setStartDate(Timestamp startDate) {
        this.startDate = startDate;
    }

    public Timestamp getEndDate() {
        return endDate;
    }

    public void setEndDate(Timestamp endDate) {
        this.endDate = endDate;
    }

    @Override
    public String toString() {
        sb.setLength(0);
        sb.append("LogMinerStartOptions:"); //$NON-NLS-1$
        if (startSCN != null) {
            sb.append(" StartSCN:"); //$NON-NLS-1$
            // toPlainString avoids exponent notation; for example, a value that toString prints as
            // 1.2E+7 is printed as 12000000.
            sb.append(startSCN.toPlainString());
        }
        if (endSCN != null) {
            sb.append(" EndSCN:"); //$NON-NLS-1$
            sb.append(endSCN.toPlainString());
        }
        if (startDate != null) {
            sb.append(" StartDate:"); //$NON-NLS-1$
            sb.append(startDate.toString());
        }
        if (endDate != null) {
            sb.append(" EndDate:"); //$NON-NLS-1$
            sb.append(endDate.toString());
        }
        return sb.toString();
    }
}
