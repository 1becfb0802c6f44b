/*
 * Scans a directory or jar for class files under a package prefix, optionally filtered by a
 * wildcard file-name pattern, and collects the classes annotated as JPA Entity or Embeddable. The
 * constructor turns the prefix into a path prefix and an optional regex and builds a class loader
 * over the location. findAnnotedClasses then walks the directory tree or the jar entries. Each
 * name goes through acceptFile, loadAndGetClass and acceptClass before match adds the class to the
 * shared result list.
 */
package se.fenlelia.habanero.migration.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

public final  class FindClasses
{
   private final ClassLoader itsClassLoader;

   private final File itsClassPath;

   private final String itsPackagePrefix;

   private final Pattern itsClassPrefix;

   private final List<Class<?>> itsResult;

   public FindClasses(File classPath, String packagePrefix)
   {
      String entityClassName = "javax.persistence.Entity";
      try
      {
         // Fails early if the JPA annotations cannot be loaded, since acceptClass refers to them.
         Class.forName(entityClassName);
      }
      catch (ClassNotFoundException e)
      {
         throw new RuntimeException("Cannot load class "+ entityClassName);
      }
      itsClassPath = classPath;
      if(!itsClassPath.exists())
         throw new RuntimeException("Missing directory/jar " + itsClassPath.getName());
      try
      {
         char dirSeparator;
         String url;
         if (itsClassPath.isDirectory())
         {
            dirSeparator = File.separatorChar;
            url = "file:///" + itsClassPath.getAbsolutePath() + File.separatorChar;
         }
         else
         {
            dirSeparator = '/';
            url = "file:///" + itsClassPath.getAbsolutePath();
         }
         if (packagePrefix.endsWith(".class"))
         {
            // Searching backwards from length-7 skips the dot of ".class". For "com.x.Foo*.class",
            // i is the dot before "Foo*", so sb becomes "Foo*.class" and then "Foo*\.class". The
            // '*' loop turns that into "Foo.*\.class", and packagePrefix becomes "com.x.".
            int i = packagePrefix.lastIndexOf('.', packagePrefix.length() - 7);
            StringBuilder sb = new StringBuilder(packagePrefix.substring(i + 1));
            // sb is now in text: "xxbb.class"
            sb.insert(sb.length() - 6, "\\");
            // sb is now in text: "xxbb\.class"
            for (int ii = sb.indexOf("*"); ii >= 0; ii = sb.indexOf("*", ii + 2))
               sb.replace(ii, ii, ".");
            // Each '$' gets a backslash in front, so an inner-class name such as "A$B.class"
            // matches literally; the ii + 2 step skips the inserted character.
            for (int ii = sb.indexOf("$"); ii >= 0; ii = sb.indexOf("$", ii + 2))
               sb.replace(ii, ii, "\\");
            itsClassPrefix = Pattern.compile(sb.toString());
            packagePrefix = packagePrefix.substring(0, i + 1);
         }
         else
            itsClassPrefix = null;

         // Dots become the separator used in entry names, '/' for jars and the platform separator
         // for directories, giving "com/x/" for example.
         itsPackagePrefix = packagePrefix.replace('.', dirSeparator);
         itsClassLoader = new ChildFirstClassLoader(new URL(url), getClass().getClassLoader());
      }
      catch (MalformedURLException e)
      {
         throw new RuntimeException(e);
      }
      itsResult = new ArrayList<Class<?>>();
   }

   public List<Class<?>> findAnnotedClasses()
   throws IOException
   {
      if (itsClassPath.isDirectory())
      {
         String startDir = itsClassPath.getAbsolutePath();
         File dir = new File(startDir);
         StringBuilder suffixDir = new StringBuilder(dir.getAbsolutePath());
         if(!startDir.endsWith(File.separator))
            suffixDir.append(File.separator);
         if (itsPackagePrefix != null)
            suffixDir.append(itsPackagePrefix);
         File dirStart = new File(suffixDir.toString());
         // startLen is the root length plus one separator, so ".../root/com/x/Foo.class" becomes
         // the relative name "com/x/Foo.class", the form that acceptFile and the class-name
         // conversion expect.
         if(dirStart.exists())
            iterDirectory(startDir.length() + 1, dirStart);
      }
      else
         iterJar(itsClassPath);
      // Each call appends to the same itsResult list, so a second scan adds the found classes
      // again.
      return itsResult;
   }

   private void iterDirectory(int startLen, File dir)
   {
      for(File f: dir.listFiles())
         if (f.isDirectory())
            iterDirectory(startLen, f);
         else
         {
            String fname = f.getAbsolutePath().substring(startLen);
            if (acceptFile(fname))
            {
               // The name still ends in ".class"; loadAndGetClass removes those six characters.
               String clName = fname.replace(File.separatorChar, '.');
               Class<?> cl = loadAndGetClass(clName);
               if(acceptClass(cl))
                  match(cl);
            }
         }
   }

   public void iterJar(File jar)
   throws IOException
   {
      JarFile jf = new JarFile(jar);
      Enumeration<JarEntry> jes = jf.entries();
      while (jes.hasMoreElements())
      {
         JarEntry je = jes.nextElement();
         if (je.isDirectory())
            continue;
         String fname = je.getName();
         if (acceptFile(fname))
         {
            String clName = fname.replace('/', '.');
            Class<?> cl = loadAndGetClass(clName);
            if(acceptClass(cl))
               match(cl);
         }
      }
   }

   private Class<?> loadAndGetClass(String clName)
   {
      try
      {
         // Passing false loads the class without running its static initializers.
         Class<?> cl = Class.forName(clName.substring(0, clName.length() - 6), false, itsClassLoader);
         // A class resolved through another loader, rather than the one built over the scanned
         // location, is rejected with an exception.
         if (cl.getClassLoader() != itsClassLoader)
            throw new RuntimeException("Class " + clName + " could not be found in jpaIncludepath");
         return cl;
      }
      catch (ClassNotFoundException e)
      {
         System.err.println("ClassNotFound:" + clName);
      }
      catch (NoClassDefFoundError e) { }
      // Classes that cannot be found or fully defined yield null, which acceptClass rejects.
      return null;
   }
   
   private boolean acceptFile(String f)
   {
      boolean r = f.startsWith(itsPackagePrefix) && f.endsWith(".class");
      if(r && itsClassPrefix != null)
      {
         int i = f.lastIndexOf('/');
         if (i < 0)
            i = f.lastIndexOf(File.separatorChar);
         if (i < 0)
            i = -1;
         // The pattern must match the whole simple file name after the last '/' or platform
         // separator, so "FooBar.class" matches "Foo.*\.class".
         r = itsClassPrefix.matcher(f.substring(i + 1)).matches();
      }
      return r;
   }
   
   /**
    * An entity, or an embeddable that an entity embeds, is handed on.
    */
   private boolean acceptClass(Class<?> cl)
   {
      return cl != null && (cl.isAnnotationPresent(javax.persistence.Entity.class) || cl.isAnnotationPresent(javax.persistence.Embeddable.class));
   }

   public void match(Class<?> cl)
   {
      if(itsResult != null)
         itsResult.add(cl);
   }
}
