/*
 * Checked exception that carries a message, a cause, or both, passed straight to Exception.
 */
package se.fenlelia.habanero.migration.util;

public class ExpressionException
extends Exception
{
   public static final long serialVersionUID = 1665283190L;

   public ExpressionException(String s, Exception e)
   {
      super(s, e);
   }

   public ExpressionException(String s)
   {
      super(s);
   }

   public ExpressionException(Exception e)
   {
      super(e);
   }
}
