/*
 * Holds one application's name, three ListFile references, two change flags and an arbitrary
 * attached object, and orders applications by name. isRunning and toString ask each ListFile
 * whether it exists rather than testing the reference.
 */
package se.fenlelia.habanero.migration.util;

public class ApplicationInfo implements Comparable<ApplicationInfo> {

    private final String itsName;
    private ListFile itsDeployed;
    private ListFile itsOldDeployed;
    private ListFile itsDzo;
    private boolean itsIsDzoChanging;
    private boolean itsIsDeployChanging;
    /**
     * Opaque to this class; it is only stored and returned.
     */
    private Object itsExtraInfo;

    public ApplicationInfo(String name) {
        itsName = name;
    }

    public String getName() {
        return itsName;
    }

    public void setDzoChanging(boolean isChanging) {
        itsIsDzoChanging = isChanging;
    }

    public boolean getIsDzoChanging() {
        return itsIsDzoChanging;
    }

    public void setDeployChanging(boolean isChanging) {
        itsIsDeployChanging = isChanging;
    }

    public boolean getIsDeployChanging() {
        return itsIsDeployChanging;
    }

    public void setDeployed(ListFile deployed) {
        itsDeployed = deployed;
    }

    public ListFile getDeployed() {
        return itsDeployed;
    }

    public void setOldDeployed(ListFile deployed) {
        itsOldDeployed = deployed;
    }

    public ListFile getOldDeployed() {
        return itsOldDeployed;
    }

    public void setDzo(ListFile deployed) {
        itsDzo = deployed;
    }

    public ListFile getDzo() {
        return itsDzo;
    }

    /**
     * Copies only the three ListFile references from newInfo; the name, change flags and extra
     * info stay as they were.
     */
    public void setFile(ApplicationInfo newInfo) {
        itsOldDeployed = newInfo.itsOldDeployed;
        itsDeployed = newInfo.itsDeployed;
        itsDzo = newInfo.itsDzo;
    }

    public void setExtraInfo(Object extraInfo) {
        itsExtraInfo = extraInfo;
    }

    public Object getExtraInfo() {
        return itsExtraInfo;
    }

    /**
     * Calls exists() on the deployed file, so setDeployed or setFile must have supplied one first.
     */
    public boolean isRunning() {
        return getDeployed().exists();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(itsName);
        if (getIsDzoChanging() || getIsDeployChanging()) {
            sb.append(" CHANGING");
        }
        sb.append(" oldDep:");
        ListFile f = getOldDeployed();
        // A file whose exists() is false is printed as the word null instead of through its own
        // toString.
        if (!f.exists()) {
            sb.append("null");
        } else {
            sb.append(f);
        }

        sb.append(" curr:");
        f = getDeployed();
        if (!f.exists()) {
            sb.append("null");
        } else {
            sb.append(f);
        }

        sb.append(" dzo:");
        f = getDzo();
        if (!f.exists()) {
            sb.append("null");
        } else {
            sb.append(f);
        }
        return sb.toString();
    }

    @Override
    public int compareTo(ApplicationInfo o) {
        // Uses String.compareTo, so ordering is case-sensitive by UTF-16 code unit; for example,
        // "Zeta" sorts before "alpha".
        return itsName.compareTo(o.itsName);
    }
}
