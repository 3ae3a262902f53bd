/*
 * Passes packets from producers to a consumer through a bounded FIFO, and keeps released packets
 * in a bounded pool for reuse. Every method synchronizes on the queue object. Producers call
 * obtain, fill the packet, then call enqueue or offer; the consumer calls poll, which wakes
 * waiting producers, and later calls recycle. A packet refused by a full queue or removed by clear
 * goes back to the pool. Once the pool holds capacity packets, further packets are simply not
 * kept.
 */
package com.braravel.stream;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Thread-safe FIFO of media packets with a pool of spare packets. Both hold at most capacity
 * packets; new packets get a buffer of bufferSize bytes.
 */
public class PacketQueue {

	private final int capacity;
	private final int bufferSize;
	private final ArrayDeque<MediaPacket> queue = new ArrayDeque<MediaPacket>();
	private final ArrayDeque<MediaPacket> pool = new ArrayDeque<MediaPacket>();

	/**
	 * When false, enqueue drops the packet on a full queue instead of waiting.
	 */
	public boolean blocking = true;

	public PacketQueue(int capacity, int bufferSize) {
		this.capacity = capacity;
		this.bufferSize = bufferSize;
	}

	public synchronized <T extends MediaPacket> T obtain(Class<T> cls) {
		// Reuses a pooled packet only when its class is exactly cls, not a subclass. Otherwise it
		// creates a new one through the no-argument constructor and gives it a fresh buffer of
		// bufferSize bytes.
		Iterator<MediaPacket> it = pool.iterator();
		while (it.hasNext()) {
			MediaPacket packet = it.next();
			if (packet.getClass() == cls) {
				it.remove();
				return cls.cast(packet);
			}
		}
		try {
			T packet = cls.getDeclaredConstructor().newInstance();
			packet.allocate(bufferSize);
			return packet;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Never waits. On a full queue the packet goes back to the pool and false is returned.
	 */
	public synchronized boolean offer(MediaPacket packet) {
		if (queue.size() >= capacity) {
			recycle(packet);
			return false;
		}
		queue.add(packet);
		return true;
	}

	/**
	 * Waits for room while blocking. An interrupt ends the wait, keeps the interrupt flag and
	 * falls back to offer.
	 */
	public synchronized boolean enqueue(MediaPacket packet) {
		try {
			// The condition is checked again after every wake-up, because poll and clear wake
			// every waiter and another producer may take the freed slot first.
			while (blocking && queue.size() >= capacity) {
				wait();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// After an interrupt the queue may still be full, and offer then recycles the packet and
		// returns false.
		return offer(packet);
	}

	public synchronized MediaPacket poll() {
		MediaPacket packet = queue.poll();
		notifyAll();
		return packet;
	}

	public synchronized MediaPacket peek() {
		return queue.peek();
	}

	public synchronized MediaPacket peekLast() {
		return queue.peekLast();
	}

	public synchronized int size() {
		return queue.size();
	}

	public synchronized void recycle(MediaPacket packet) {
		if (pool.size() < capacity) {
			pool.add(packet);
		}
	}

	public synchronized void clear() {
		while (!queue.isEmpty()) {
			recycle(queue.poll());
		}
		notifyAll();
	}

}
