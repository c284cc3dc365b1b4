/*
 * Maps notification type strings to plugins in a concurrent map.
 */
package com.telletix.oncall.notification;

import com.telletix.oncall.notification.plugins.NotificationPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class NotificationPluginRegistry {
  
  ConcurrentMap<String, NotificationPlugin> plugins = new ConcurrentHashMap<String, NotificationPlugin>();
  
  public void registerPlugin(NotificationPlugin notifier) {
    // A second plugin with the same type replaces the first.
    plugins.put(notifier.getNotificationType(), notifier);
  }
  
  public NotificationPlugin getPlugin(String type) {
    // Returns null for an unregistered type.
    return plugins.get(type);
  }
  
  public List<String> getPluginTypes() {
    // Returns a copy, so callers cannot change the registry through it.
    return new ArrayList<String>(plugins.keySet());
  }
  
}
