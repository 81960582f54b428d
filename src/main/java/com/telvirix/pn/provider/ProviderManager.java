/*
 * Process-wide registry, created on the first getInstance call, mapping packet type keys to
 * providers. Entries sit in a ConcurrentHashMap, so threads may read and write concurrently;
 * adding under an existing key replaces that provider.
 */
package com.telvirix.pn.provider;

import com.telvirix.pn.packet.Packet;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProviderManager {

	private static ProviderManager instance;
	
	private Map<String, Object> providers;
	
	private ProviderManager(){
		providers = new ConcurrentHashMap<String, Object>();
	}
	
	public synchronized static ProviderManager getInstance(){
		if(instance ==null){
			instance = new ProviderManager();
		}
		return instance;
	}
	
	public void addPacketProvider(String key, Object provider) {
        // Accepts only a PacketProvider instance or a Class that is Packet or a subtype; anything
        // else throws before the map changes.
        if (!(provider instanceof PacketProvider)
                && (!(provider instanceof Class) || !Packet.class.isAssignableFrom((Class<?>) provider))) {
            throw new IllegalArgumentException("Provider must be an PacketProvider or a Class instance.");
        }
        providers.put(key, provider);
    }
	
	public Object getPacketProvider(String key) {
        return providers.get(key);
    }
	
	public Collection<Object> getPacketProviders() {
        return Collections.unmodifiableCollection(providers.values());
    }
	
	public void removePacketProvider(String key) {
		providers.remove(key);
	}
}
