package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.acl.ACLTerm;

/**
 * This interface is for those dataModel objects that keep an access control
 * list. It ties into the ACLTerm interface
 */
public interface ACLList
{
   /**
    * Retrieve an access control term.
    * 
    * @param name
    *           the term's name
    * @return the matching term
    */
   public ACLTerm getACLTerm(String name);

   /**
    * In the event a member of the ACL list cannot be found, add it to the
    * list.
    * 
    * @param term
    *           the term to add
    */
   public void addACLTerm(ACLTerm term);

   /**
    * Remove and element from the ACLTerm list.
    * 
    * @param name
    *           the term's name
    */
   public void removeACLTerm(String name);

   /**
    * @return a parent item in the event it exists
    */
   public ACLList getACLParent();
}
