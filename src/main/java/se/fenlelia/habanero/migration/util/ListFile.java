/*
 * Keeps a file's path with a snapshot of its modification time and length, so that two snapshots
 * can be compared to detect a change. The snapshot is taken in the constructor and refreshed by
 * setFile or setListFile. Those calls, and a successful delete or rename, clear the cached
 * revision. getRevision reads the Revision or Version attribute from the file's jar manifest and
 * caches it until it is cleared. The static fileChanged treats a null on both sides as no change.
 */
package se.fenlelia.habanero.migration.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class ListFile
{
    private final File itsName;
    private long itsLastModified;
    private long itsLength;
    private String itsRevision=null;

    public ListFile(File file)
    {
        itsName=file;
        itsLastModified=file.lastModified();
        itsLength=file.length();
    }

    /**
     * Copies only time and length; the path is final and stays this object's own.
     */
    public void setListFile(ListFile file)
    {
        itsLastModified=file.itsLastModified;
        itsLength=file.itsLength;
        itsRevision=null;
    }

    public void setFile(File file)
    {
        itsLastModified=file.lastModified();
        itsLength=file.length();
        itsRevision=null;
    }

    /**
     * Null counts as changed; otherwise any difference in time, length or path (File.equals) does.
     */
    public boolean fileChanged(ListFile other)
    {
        if(other==null)
        {
            return true;
        }
        return (itsLastModified!=other.itsLastModified || itsLength!=other.itsLength ||
            !itsName.equals(other.itsName));
    }

    /**
     * File.getName already drops the directory, so i is normally -1 and the whole name is
     * returned.
     */
    public String getShortName()
    {
        int i=itsName.getName().lastIndexOf(File.separatorChar);
        return itsName.getName().substring(i+1);
    }

    public String getName()
    {
        return itsName.getAbsolutePath();
    }

    public long getLastModified()
    {
        return itsLastModified;
    }

    public long getLength()
    {
        return itsLength;
    }

    public boolean exists()
    {
        return itsName.exists();
    }

    /**
     * Returns true when the file is already absent; the cache is kept only when an existing file
     * can't be deleted.
     */
    public boolean delete()
    {
        if(exists() && !itsName.delete())
        {
            return false;
        }
        itsRevision=null;
        return true;
    }

    /**
     * An existing destination is deleted first, and nothing is renamed if that fails. Time and
     * length are not refreshed here.
     */
    public boolean renameTo(ListFile dest)
    {
        if(dest.exists() && !dest.delete())
        {
            return false;
        }
        if(!itsName.renameTo(dest.itsName))
        {
            return false;
        }
        itsRevision=null;
        return true;
    }

    public String getRevision()
    {
        if(itsRevision==null)
        {
            // Caching "" before opening the jar means a missing manifest, missing attributes or an
            // IO failure is not retried until the cache is cleared.
            itsRevision="";
            try(JarFile jar=new JarFile(getName()))
            {
                Manifest mf=jar.getManifest();
                if(mf==null)
                {
                    return itsRevision;
                }
                Attributes attr=mf.getMainAttributes();
                // Revision takes precedence over Version.
                String s=attr.getValue("Revision");
                if(s==null)
                {
                    s=attr.getValue("Version");
                }
                if(s!=null)
                {
                    itsRevision=s;
                }
            }
            catch(FileNotFoundException e)
            {
            }
            catch(IOException e)
            {
            }
            return itsRevision;
        }
        return itsRevision;
    }

    public static boolean fileChanged(ListFile first, ListFile second)
    {
        if(first==null && second==null)
        {
            return false;
        }
        if(first==null || second==null)
        {
            return true;
        }
        return first.fileChanged(second);
    }

    @Override
    public String toString()
    {
        return itsName+" "+itsLastModified+" "+itsLength;
    }
}
