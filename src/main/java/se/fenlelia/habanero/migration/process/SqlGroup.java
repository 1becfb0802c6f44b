/*
 * Decides, statement by statement, whether an AlterStatement in a flagged group should run, and
 * gathers the outcomes. The statement's group value carries a start bit, an end bit, one state bit
 * that picks a section, and flag bits 0x20, 0x40 and 0x80. execute resets the counters at a group
 * start, picks the section and checks its error counters. executeResult, called after execute for
 * the same statement, uses the itsState that execute left and ORs an error marker into that
 * section's counter when the result is non-empty. Bits 0x20 and 0x40 in those errors raise
 * itsIsAborted, which outlives init and makes execute return false for every later statement whose
 * order differs from the first failed one.
 */
package se.fenlelia.habanero.migration.process;

public class SqlGroup {

    /**
     * Holds the state bits of the last statement that carried any; statements without state bits
     * reuse it, and executeResult reads it too.
     */
    private int itsState;
    private boolean itsIsEnded;

    private int itsSqlMask;
    private int itsSql;
    private int itsSqlError;
    private int itsSqlSuccess;
    private int itsSqlSuccessError;
    private int itsSqlFail;
    private int itsSqlFailError;
    private int itsSqlFinally;
    private int itsSqlFinallyError;
    private int itsSqlAbortedStart;

    /**
     * Abort bits (0x20 or 0x40) gathered from errors; init never clears it, so it spans groups.
     */
    private int itsIsAborted = 0;

    private AlterStatement itsFirstFail = null;
    private AlterStatement itsFirstAfterBreak = null;

    protected SqlGroup() {
        itsState = 0;
        itsIsEnded = false;
    }

    public void init(int abortedCountStart) {
        itsIsEnded = false;
        itsState = 0;
        // -1 lets every flag bit through; a group start with bit 0x800000 replaces it by -97,
        // which is ~0x60, so 0x20 and 0x40 are dropped from that group's flags and its errors can
        // never raise an abort.
        itsSqlMask = -1;
        itsSqlFinally = 0;
        itsSqlFail = 0;
        itsSqlSuccess = 0;
        itsSql = 0;
        itsSqlAbortedStart = abortedCountStart;

        itsSqlFinallyError = 0;
        itsSqlFailError = 0;
        itsSqlSuccessError = 0;
        itsSqlError = 0;
    }

    public boolean execute(AlterStatement stmt) {

        boolean ret = true;
        final int currentGroup = stmt.getSqlGroup();
        int sqlFlag = 0;

        // bit 0x40000000 starts a new group
        if ((currentGroup & 0x40000000) != 0) {
            init(itsIsAborted);
            if ((currentGroup & 0x800000) != 0) {
                itsSqlMask = -97;
            }
        } else {
            if (itsIsEnded) {
                init(itsIsAborted);
            }
        }

        // state bits lie in 0x7e000000, bit 0x2000000 marks the end of the group
        if ((currentGroup & 0x7e000000 & 0xfdffffff) != 0) {
            // 0x7e000000 & 0xfdffffff is 0x7c000000, so the end bit 0x2000000 never becomes part
            // of the state; a value with several state bits matches no case and gets only the
            // abort check below.
            itsState = currentGroup & 0x7e000000 & 0xfdffffff;
            sqlFlag = (currentGroup & 0xe0 & itsSqlMask);
        }

        if ((currentGroup & 0x2000000) != 0) {
            itsIsEnded = true;
        }

        switch (itsState) {
        case 67108864:
            // No flags are ORed in here; the statement runs only after an error in the 0x40000000
            // section or an earlier abort, unless a fail statement with 0x80 has already failed.
            if (itsSqlError == 0 && itsIsAborted == 0) {
                ret = false;
            } else if ((itsSqlFail & 0x80) != 0 && itsSqlFailError > 0) {
                ret = false;
            }
            break;

        case 134217728:
            itsSqlFinally |= sqlFlag;
            // Skipped only when no abort was carried into this group and a finally statement with
            // 0x80 has already failed.
            if (itsSqlAbortedStart == 0 && (itsSqlFinally & 0x80) != 0 && itsSqlFinallyError > 0) {
                ret = false;
            }
            break;

        case 268435456:
            itsSqlFail |= sqlFlag;
            // An abort carrying 0x40 into this group skips this section, as it does for the two
            // sections below.
            if ((itsSqlAbortedStart & 0x40) != 0) {
                ret = false;
            } else {
                if (itsSqlError == 0) {
                    ret = false;
                } else if ((itsSqlFail & 0x80) != 0 && itsSqlFailError > 0) {
                    ret = false;
                }
            }
            break;

        case 536870912:
            itsSqlSuccess |= sqlFlag;
            if ((itsSqlAbortedStart & 0x40) != 0) {
                ret = false;
            } else {
                if (itsSqlError > 0) {
                    ret = false;
                } else if ((itsSqlSuccess & 0x80) != 0 && itsSqlSuccessError > 0) {
                    ret = false;
                }
            }
            break;

        case 1073741824:
            itsSql |= sqlFlag;
            if ((itsSqlAbortedStart & 0x40) != 0) {
                ret = false;
            } else {
                // With 0x80 among this section's flags, the first error stops the rest of the
                // section; for example, flags 0x80 and itsSqlError 0x10 give false.
                if ((itsSql & 0x80) != 0 && itsSqlError > 0) {
                    ret = false;
                }
            }
            break;

        default:
            break;
        }

        if (ret == false) {
            return false;
        }

        // itsFirstFail is set whenever itsIsAborted first becomes non-zero, so it is non-null
        // here; statements with the same order still run, and only the first blocked one gets the
        // message.
        if (itsIsAborted > 0 && !itsFirstFail.getOrder().equals(stmt.getOrder())) {

            if (itsFirstAfterBreak == null) {
                itsFirstAfterBreak = stmt;
                stmt.setResult("No more execution, fail in statement " + itsFirstFail.getStatement());
            }
            return false;
        }

        return true;
    }

    public void executeResult(AlterStatement stmt) {

        if (stmt.getResult() == null || stmt.getResult().length() == 0) {
            return;
        }

        switch (itsState) {
        case 134217728:
            // 0x10 records that an error happened, and the section's 0x20 and 0x40 flags are
            // copied so isAbort can see them; for example, itsSqlFinally 0xC0 gives
            // itsSqlFinallyError 0x50.
            itsSqlFinallyError |= ((itsSqlFinally & 0x60) | 0x10);
            break;

        case 268435456:
            itsSqlFailError |= ((itsSqlFail & 0x60) | 0x10);
            break;

        case 536870912:
            itsSqlSuccessError |= ((itsSqlSuccess & 0x60) | 0x10);
            break;

        case 1073741824:
            itsSqlError |= ((itsSql & 0x60) | 0x10);
            break;

        default:
            break;
        }

        final int flag = isAbort();
        // Bits are added only while the new value exceeds the current one, and the statement that
        // first raised it is kept for the message in execute.
        if (flag > itsIsAborted) {
            itsIsAborted |= flag;
            if (itsFirstFail == null) {
                itsFirstFail = stmt;
            }
        }
    }

    public int isAbort() {
        return (itsSqlError | itsSqlSuccessError | itsSqlFailError | itsSqlFinallyError) & 0x60;
    }

    @Override
    public String toString() {
        return "state:" + itsState + " abortedStart:" + itsSqlAbortedStart + " sql:" + itsSql + ":" + itsSqlError + " sqlSuccess:" + itsSqlSuccess + ":" + itsSqlSuccessError + " sqlFail:"
                + itsSqlFail + ":" + itsSqlFailError + " sqlFinally:" + itsSqlFinally + ":" + itsSqlFinallyError;
    }
}
