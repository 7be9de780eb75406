/*
 * Wraps any element together with an Integer order key, so that sorting a collection of these puts
 * the elements in ascending order of that key.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import java.lang.Comparable;

/** A wrapper class for element to impose an order. */
public class OrderedElement
   implements Comparable
{
   private Integer order;
   private Object element;

   public OrderedElement(Integer order, Object element)
   {
      this.order = order;
      this.element = element;
   }

   /**
    * Compares only the order keys, and the element takes no part in it. An argument that is not an
    * OrderedElement makes the cast throw a ClassCastException.
    */
   public int compareTo(Object object)
   {
      OrderedElement other = (OrderedElement)object;
      if (this.order.intValue() < other.order)
      {
         return -1;
      }
      if (this.order.intValue() > other.order)
      {
         return 1;
      }
      return 0;
   }

   /**
    * use order for hashes!
    */
   public int hashCode()
   {
      return order.hashCode();
   }

   public Integer getOrder()
   {
      return (order);
   }

   public Object getElement()
   {
      return (element);
   }
}
