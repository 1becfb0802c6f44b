/*
 * Scans a directory for deployable files and groups each with its .dzo and .dzz companions under
 * an application name. refresh rebuilds the name-keyed map and getNames exposes it. update sorts
 * that snapshot and merges it into the caller's shown list. The merge inserts new applications,
 * removes vanished ones and refreshes matching ones in place. It also queues applications whose
 * .dzo has stopped changing. Call refresh before update, or update merges the previous scan.
 */
package se.fenlelia.habanero.migration.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListFiles
{
    private static final String SUFFIX_DZO=".dzo";
    private static final String SUFFIX_DZZ=".dzz";
    private File itsCheckDirectory;
    private EndsWithDzo itsFilter=null;

    /**
     * One entry per application name, cleared and rebuilt on each refresh.
     */
    private Map<String, ApplicationInfo> itsFiles=new HashMap<String, ApplicationInfo>();

    public ListFiles(File checkDirectory, String[] deploySuff)
    {
        itsFilter=new EndsWithDzo(deploySuff);
        itsCheckDirectory=checkDirectory;
    }

    public void refresh()
    {
        itsFiles.clear();
        // The directory must be listable: listFiles returns null otherwise, and the loop would
        // throw NullPointerException.
        File[] files=itsCheckDirectory.listFiles(itsFilter);
        for(File file:files)
        {
            if(!file.isDirectory())
            {
                String filename=file.getAbsolutePath();

                // Companions share one entry. With ".ear" among the deploy suffixes, "crm.ear" and
                // "crm.ear.dzo" both map to "crm".
                String name=getApplicationName(filename);
                ApplicationInfo f=itsFiles.get(name);
                if(f==null)
                {
                    f=new ApplicationInfo(name);
                    // All three entries are created from expected paths up front, so an
                    // application seen only through one file still has the other two, possibly
                    // nonexistent. They extend the deployed file's name, e.g. "crm.ear" of
                    // "crm.ear.dzo".
                    String deployed=filename.endsWith(SUFFIX_DZO) || filename.endsWith(SUFFIX_DZZ) ?
                        filename.substring(0, filename.length()-SUFFIX_DZO.length()) : filename;
                    f.setDzo(new ListFile(new File(deployed+SUFFIX_DZO)));
                    f.setOldDeployed(new ListFile(new File(deployed+SUFFIX_DZZ)));
                    f.setDeployed(new ListFile(new File(deployed)));
                    itsFiles.put(name, f);
                }
                // The .dzo and .dzz suffixes are checked first, so a companion never fills the
                // deployed slot.
                if(filename.endsWith(SUFFIX_DZO))
                {
                    f.getDzo().setFile(file);
                }
                else if(filename.endsWith(SUFFIX_DZZ))
                {
                    f.getOldDeployed().setFile(file);
                }
                else
                {
                    f.getDeployed().setFile(file);
                }
            }
        }
    }

    /**
     * The array is in HashMap order; update sorts it before merging.
     */
    public ApplicationInfo[] getNames()
    {
        ApplicationInfo[] s=new ApplicationInfo[itsFiles.size()];
        itsFiles.values().toArray(s);
        return s;
    }

    /**
     * Accepts any .dzo or .dzz name, or a name ending in a deploy suffix. The name must be longer
     * than that suffix, so a file named exactly ".ear" is rejected.
     */
    private static class EndsWithDzo implements FilenameFilter
    {
        private String[] itsSuffix;

        public EndsWithDzo(String[] suff)
        {
            itsSuffix=suff;
        }

        @Override
        public boolean accept(File dir, String name)
        {
            if(name.endsWith(SUFFIX_DZO) || name.endsWith(SUFFIX_DZZ))
            {
                return true;
            }
            for(String s:itsSuffix)
            {
                if((s.length()<name.length()) && name.endsWith(s))
                {
                    return true;
                }
            }
            return false;
        }

        public String[] getSuffix()
        {
            return itsSuffix;
        }
    }

    /**
     * Returns the base name before the rightmost position where the rest starts with a deploy
     * suffix. If no suffix matches, at most two trailing dot-extensions are dropped.
     */
    public String getApplicationName(String filename)
    {
        String file;
        int position;
        String lastFile;
        int i=filename.lastIndexOf(File.separatorChar);
        if(i>=0)
        {
            file=filename.substring(i+1);
        }
        else
        {
            file=filename;
        }

        // The scan runs from the end and stops above 0, so the rightmost match wins and the result
        // is never emptied by a suffix. For "a.ear.ear", position 5 returns "a.ear".
        for(position=file.length()-1;position>0;position--)
        {
            lastFile=file.substring(position);
            String[] suffix=itsFilter.getSuffix();
            for(int suffixIndex=0;suffixIndex<suffix.length;suffixIndex++)
            {
                if(lastFile.startsWith(suffix[suffixIndex]))
                {
                    return file.substring(0, position);
                }
            }
        }
        // Fallback: "app.war.bak" gives i=7 and position=3, so the result is "app". "app.bak" has
        // no second dot, so position=i gives "app". A name with no dot is returned unchanged.
        i=file.lastIndexOf('.');
        if(i<0)
        {
            return file;
        }
        position=file.lastIndexOf('.', i-1);
        if(position<0)
        {
            position=i;
        }
        return file.substring(0, position);
    }

    /**
     * Two-pointer merge. It assumes theShowFiles is already in getName order and that
     * ApplicationInfo's natural order matches it. Shown [a,c] against new [b,c] removes a, inserts
     * b before c and updates c, giving [b,c].
     */
    public void update(List<ApplicationInfo> theShowFiles, List<ApplicationInfo> redeployedDzo)
    {
        ApplicationInfo[] l=getNames();
        Arrays.sort(l);
        int newi=0;
        // Merge the sorted new list into the shown list
        for(int showi=0;showi<theShowFiles.size() || newi<l.length;)
        {
            ApplicationInfo showFile=null;
            ApplicationInfo newFile=null;
            if(showi<theShowFiles.size())
            {
                showFile=theShowFiles.get(showi);
            }
            if(newi<l.length)
            {
                newFile=l[newi];
            }
            int cmp;
            // When only new entries remain, cmp=+1 inserts them. When only shown entries remain,
            // cmp=-1 removes them.
            if(showFile!=null && newFile!=null)
            {
                cmp=showFile.getName().compareTo(newFile.getName());
            }
            else if(newi<l.length)
            {
                cmp=+1;
            }
            else
            {
                cmp=-1;
            }
            if(cmp>=0)
            {
                if(cmp>0)
                {
                    theShowFiles.add(showi, newFile);
                    showi++;
                }
                newi++;
            }
            if(cmp<=0)
            {
                if(cmp<0)
                {
                    // showi is not advanced because removal shifts the next shown entry into this
                    // index.
                    theShowFiles.remove(showi);
                }
                else
                {
                    showi++;
                }
            }
            // The shown object is kept, so callers holding it see its updated flags. Its data is
            // replaced only if any of the three snapshots differ.
            if(cmp==0)
            {
                // Holds last pass's flag: a .dzo that was changing then but is stable now has
                // finished arriving and is queued once in redeployedDzo.
                boolean dzoChanged=showFile.getIsDzoChanging();
                showFile.setDzoChanging(ListFile.fileChanged(showFile.getDzo(), newFile.getDzo()));
                showFile.setDeployChanging(ListFile.fileChanged(showFile.getDeployed(), newFile.getDeployed()));
                if(showFile.getIsDzoChanging() || showFile.getIsDeployChanging() ||
                    ListFile.fileChanged(showFile.getOldDeployed(), newFile.getOldDeployed()))
                {
                    showFile.setFile(newFile);
                }
                if(dzoChanged && !showFile.getIsDzoChanging())
                {
                    // The contains-then-add is done while holding the entry's monitor.
                    synchronized(showFile)
                    {
                        if(!redeployedDzo.contains(showFile))
                        {
                            redeployedDzo.add(showFile);
                        }
                    }
                }
            }
        }
    }
}
