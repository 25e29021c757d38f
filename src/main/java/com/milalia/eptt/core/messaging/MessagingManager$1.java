package com.milalia.eptt.core.messaging;

import com.milalia.eptt.core.events.EventQueue;

/**
 * Applies a new sort order only when messaging is supported and ready; otherwise the old order is
 * kept and an error reported.
 */
class MessagingManager$1 extends EventQueue.Event {
   int sortOrder;
   MessagingManager manager;
   
   @Override
   public void execute() {
      if (!manager.supported) {
         manager.listener.onError(49, "Messaging");
         return;
      } 
      else if(!manager.ready){
         manager.listener.onError(33, "setSortOrder");
         return;
      }
      
      manager.sortOrder = sortOrder;
   }
}
