/*
 * Parses command-line arguments against Option descriptors, each reachable by a one-character
 * short name and a longer long name, and converts values by the option's datatype. The constructor
 * does all parsing: "--name" switches, clustered "-abc" switches whose values are attached or in
 * the next argument, and plain arguments. itsOptions holds the latest value per option for the
 * getAs methods. itsSeqOptions records every option and plain argument in command-line order for
 * the seq methods. SplitArg turns one string into arguments.
 */
package se.fenlelia.habanero.migration.util;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Getopt 
{
   private static final Class<?>[] CLASS_ARG = { String.class };

   private String itsUsage = null;

   private Map<Option, Object> itsOptions = new HashMap<Option, Object>();

   private Map<String, Option> itsOpt = new HashMap<String, Option>();

   private List<Object[]> itsSeqOptions = new ArrayList<Object[]>();  // first element null marks a plain argument

   private String[] itsArgs;

   public Getopt(Option[] opts, String arg, String usage) throws ArgumentException
   {
      this(opts, SplitArg(arg), usage);
   }

   public Getopt(Option[] opts, String[] arg, String usage) throws ArgumentException
   {
      itsUsage = usage;
      List<String> args = new ArrayList<String>();
      for(Option s: opts)
      {
         // One-character long names are refused, since they would collide with short names in
         // itsOpt.
         if (s.getLongArgument().length() <= 1)
            throw new RuntimeException("Long option must be longer than 1 character:" + s);
         String shortArg = String.valueOf(s.getShortArgument());
         itsOpt.put(shortArg, s);
         itsOpt.put(s.getLongArgument(), s);
      }
      for (int i = 0; i < arg.length; ++i)
      {
         String s = arg[i];
         Option opt = null;
         if (s.startsWith("--"))
         {
            opt = itsOpt.get(s.substring(2));
            if (opt == null)
               throw new ArgumentException("Wrong switch " + s);
            if (opt.getDatatype() == Boolean.class)
            {
               itsOptions.put(opt, true);
               itsSeqOptions.add(new Object[] { opt, true });
            }
            else if (++i >= arg.length)
               throw new ArgumentException("Missing value for " + s);
            else
               putOpt(opt, arg[i]);
         }
         else if (s.startsWith("-"))
         {
            for (int ii = 1; ii < s.length(); ii++)
            {
               // In "-vk234", a Boolean 'v' sets true, then a non-Boolean 'k' takes the rest,
               // "234", and ends the cluster; "-vk 234" takes the next argument instead.
               opt = itsOpt.get(s.substring(ii, ii + 1));
               if (opt == null)
                  throw new ArgumentException("Wrong switch :" + s.substring(ii, ii + 1) + ":");
               if (opt.getDatatype() == Boolean.class)
               {
                  itsOptions.put(opt, true);
                  itsSeqOptions.add(new Object[] { opt, true });
               }
               else if (++ii < s.length())
               {
                  putOpt(opt, s.substring(ii));
                  ii = s.length();
               }
               else if (++i >= arg.length)
                  throw new ArgumentException("Missing value for " + s);
               else
                  putOpt(opt, arg[i]);
            }
         }
         else
         {
            args.add(s);
            itsSeqOptions.add(new Object[] { null, s });
         }
      }
      itsArgs = new String[args.size()];
      args.toArray(itsArgs);
   }

   public String[] getArg()
   {
      return itsArgs;
   }
   
   public Object getAsObject(Option opt)
   {
      return itsOptions.get(opt);
   }

   public Boolean getAsBoolean(Option opt)
   {
      Boolean ret = (Boolean) getAsObject(opt);
      // An absent Boolean option reads as false; the other getters return null when the option was
      // not given.
      if(ret == null)
         ret = false;
      return ret ;
   }

   public Integer getAsInt(Option opt)
   {
      Integer ret = (Integer) getAsObject(opt);
      return ret;
   }
   
   public Double getAsDouble(Option opt)
   {
      Double ret = (Double) getAsObject(opt);
      return ret;
      
   }
   
   public String getAsString(Option opt)
   {
      String ret = (String) getAsObject(opt);
      return ret;
   }

   public String[] getAsStringArray(Option opt)
   {
      Object ret = getAsObject(opt);
      if(ret == null)
         return null;
      // A String[] option holds a plain String after one occurrence and a List after two or more,
      // so both shapes are converted here.
      if(ret instanceof List)
      {
         List<String> l = (List<String>) ret;
         return l.toArray(new String[0]);
      }
      return new String[] { (String) ret };
   }

   public int seqArgCount()
   {
      return itsSeqOptions.size();
   }

   public boolean seqIsOption(int i)
   {
      return itsSeqOptions.get(i)[0] != null;
   }
   
   public Option seqGetOption(int i)
   {
      return (Option) itsSeqOptions.get(i)[0];
   }

   public Object seqGetValue(int i)
   {
      return itsSeqOptions.get(i)[1];
   }

   public String seqGetArg(int i)
   {
      // Meant only for positions where seqIsOption is false; the assertion checks this only when
      // assertions are enabled.
      assert itsSeqOptions.get(i)[0] == null;
      return (String) itsSeqOptions.get(i)[1]; 
   }
   
   public void showOptions()
   {
   }

   public void showUsage(PrintStream s)
   {
      s.print(itsUsage);
   }
   
   protected void putOpt(Option opt, String s)
   {
      Object value = null;
      Class<?> datatype = opt.getDatatype();
      Object currValue = itsOptions.get(opt);
      // Integer and Double values are parsed with valueOf, which throws NumberFormatException on
      // bad text.
      if(datatype == Integer.class)
         value = Integer.valueOf(s);
      else if(datatype == String.class)
         value = s;
      else if(datatype == String[].class)
      {
         // Repeats accumulate: the first stores "a", the second replaces it with a new list [a,
         // b], and later ones append to that stored list in place.
         if(currValue == null)
            value = s;
         else
         {
            List<String> l;
            if(currValue instanceof List)
            {
               List<String> nl = (List<String>) currValue;
               l = nl;
            }
            else
            {
               l = new ArrayList<String>();
               l.add((String) currValue);
            }
            l.add(s);
            value = l;
         }
      }
      else if(datatype == Double.class)
         value = Double.valueOf(s);
      else
      {
         try
         {
            // Any other datatype must declare a validate(String) method, which is invoked
            // reflectively with the datatype class as receiver. A RuntimeException it throws
            // reaches the caller, and on success the raw string is stored.
            Method m = datatype.getDeclaredMethod("validate", CLASS_ARG);
            m.invoke(datatype, s);
            value = s;
         }
         catch (SecurityException e)
         {
            e.printStackTrace();
         }
         catch (NoSuchMethodException e)
         {
            throw new RuntimeException("Wrong class " + opt.getDatatype());
         }
         catch (IllegalArgumentException e)
         {
            e.printStackTrace();
         }
         catch (IllegalAccessException e)
         {
            e.printStackTrace();
         }
         catch (InvocationTargetException e)
         {
            if (e.getCause() instanceof RuntimeException)
               throw (RuntimeException)e.getCause();
            e.printStackTrace();
         }
      }
      // Each value, including a null left when validate fails in another way, becomes the latest
      // value and is appended to the ordered record.
      itsOptions.put(opt, value);
      itsSeqOptions.add(new Object[] { opt, value });
   }

   
   public static Comparator<Option> SORT = new Comparator<Option>()
   {
      @Override
      public int compare(Option first, Option second) 
      {
         // Orders by short name, ignoring case, by character difference, so 'a' sorts before 'B'.
         return Character.toLowerCase(first.getShortArgument()) - Character.toLowerCase(second.getShortArgument());
      }
   };

   /**
    * Splits a line on whitespace into arguments. A backslash takes the next character literally,
    * and a ' or " groups text up to the matching quote, with the quotes dropped. The line in main
    * gives -k234,4435, hej sve, h h, hej and svejs.
    */
   public static String[] SplitArg(String line)
   {
      List<String> args = new ArrayList<String>();
      StringBuilder arg = new StringBuilder();
      for(int i = 0; i < line.length(); i++)
      {
         arg.setLength(0);
         char ch = line.charAt(i);
         // Skips separators; ch is refreshed only while i is in range.
         for(; i < line.length() && isSpaceChar(ch); ++i, ch = i < line.length() ? line.charAt(i) : ch)
            ;
         // only whitespace left
         if(i >= line.length())
            break;
         int end = i;
         switch(ch)
         {
            default:
               for(; end < line.length(); end++)
               {
                  ch = line.charAt(end);
                  if(ch == '\\')
                  {
                     ++end;
                     // A backslash as the last character is dropped.
                     if(end >= line.length())
                        continue;
                     // else accept without \
                     ch = line.charAt(end);
                  }
                  else if(isSpaceChar(ch))
                     break;
                  arg.append(ch);
               }
               // i now sits on the separator that ended the word, or at the end, so the outer i++
               // steps past it.
               i = end;
               break;
            case '"':
            case '\'':
               {
                  char endChar = ch;
                  // This skips the opening quote; on the closing quote i is set to it, so the
                  // outer i++ resumes after it.
                  ++i;
                  for(++end; end < line.length(); end++)
                  {
                     ch = line.charAt(end);
                     if(ch == '\\')
                     {
                        end++;
                        if (end >= line.length())
                           continue;
                        ch = line.charAt(end);
                     }
                     else if(ch == endChar)
                     {
                        i = end;
                        break;
                     }
                     arg.append(ch);
                  }
               }
               break;
         }
         args.add(arg.toString());
      }
      return args.toArray(new String[0]);
   }

   public static boolean isSpaceChar(char ch)
   {
      // Character.isSpaceChar covers Unicode space separators but not tab, so tab is added;
      // newlines and other control characters do not separate words.
      if(Character.isSpaceChar(ch))
         return true;
      switch(ch)
      {
         case '\t':
            return true;
         default:
            return false;
      }
   }

   /**
    * Prints to standard error, one per line, the words that SplitArg makes of a sample line.
    */
   public static void main(String[] arg)
   {
      String[] a = SplitArg("  \t\t-k234,4435  'hej sve' h\\ h hej svejs");
      for(String s: a)
         System.err.println(s);
   }
   /**
    * Describes one option: its short character, its long name, the datatype that putOpt uses to
    * convert values, and a description.
    */
   public interface Option
   {
      public char getShortArgument();
      
      public String getLongArgument();
      
      public Class<?> getDatatype();
      
      public String getDescription();
   }
}
