/*
 * Keeps at most capacity objects in an array ordered as a binary heap, with the smallest object by
 * the comparator at the root. When the array is full, offer replaces the root only with a larger
 * object, so the heap keeps the largest objects offered, with the least of them at the root.
 * Insertions, polls and removals restore the order through siftUp and siftDown, and sort lays the
 * kept objects out in ascending order, which is itself a valid heap.
 */
package com.jalvetra.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Implementation of a binary heap without generic support.
 */
public class BinaryHeap {
	private Object[] heap;
	private int size = 0;
	private Comparator comparator;
	
	public BinaryHeap(int capacity, Comparator comparator){
		this.comparator = comparator;
		heap = new Object[capacity];
	}
	
	/**
	 * Uses the given array itself as storage and its length as capacity, then heap-orders the
	 * first size slots bottom-up from the last parent; for a size of 5 that is index 1, then index
	 * 0.
	 */
	public BinaryHeap(Object[] heap, int size, Comparator comparator){
		this.heap = heap;
		this.comparator = comparator;
		this.size = size;
		// build up the heap order in place
		for (int i = size/2; i-- > 0;){
			Object moved = this.heap[i];
            int p = i; 
            int q = 2*p+1;
            while (q < size){
            	if (q+1 < size && comparator.compare(this.heap[q], this.heap[q+1]) > 0){
            		q++;
            	}
                if (comparator.compare(this.heap[q], moved) < 0){
                	this.heap[p] = this.heap[q]; 
                }
                else{
                	break;
                }
                p = q;
                q = 2*p+1;
            }
            this.heap[p] = moved;
		}
	}
		
	public Object offer(Object o){
		
		if (size < heap.length){
			heap[size++] = o;
			siftUp(size-1);
			return null;
		}
		else{
			// The comparison is strict, so an object equal to the root is rejected. Example: with
			// capacity 3 holding 2, 5 and 7, offering 4 evicts and returns 2, while offering 1
			// returns 1.
			if (comparator.compare(heap[0], o) < 0){
				Object head = heap[0];
				heap[0] = o;
				siftDown(0);
				return head;
			}
			return o;
		}
	}
	
	public boolean isFull(){
	    if(heap.length==size){
	        return true;
	    }
	    return false;
	}
	
	public Object peek(){
		return heap[0];
	}
	
	public void sort(){
		Arrays.sort(heap, 0, size, comparator);
	}
	
	public Object get(int i){
		return heap[i];
	}
	
	public int size(){
		return size;
	}
	
	/**
	 * Matches by reference. The last element fills the hole and moves up if it is smaller than the
	 * removed object, otherwise down, and an object that is not found leaves the heap unchanged.
	 */
	public void remove(Object o){
		for (int i=0; i<size; ++i){
			if (heap[i] == o){
				heap[i] = heap[--size];
				if (comparator.compare(heap[i], o) < 0){
					siftUp(i);
				}
				else{
					siftDown(i);
				}
				return;
			}
		}
	}
	
	/**
	 * Requires a size above 0; on an empty heap, index -1 throws ArrayIndexOutOfBoundsException.
	 */
	public Object poll(){
		Object head = heap[0];
		heap[0] = heap[--size];
		
		siftDown(0);

		return head;
	}
	
	private void siftUp(int k){
        Object moved = heap[k];
        while (k > 0) {
            int parent = (k-1)>>1;
            if (comparator.compare(moved, heap[parent]) < 0) {  
            	heap[k] = heap[parent];
            	k = parent;
            }
            else {
                break;                           
            }
        }
        heap[k] = moved;

	}
	
	private void siftDown(int k){
        Object moved = heap[k];
        for (;;) {
            int child = 2*k+1;
            if (child < size){
                if (child+1 < size && comparator.compare(heap[child+1], heap[child]) < 0) {
                	child++;
                }
                if (comparator.compare(heap[child], moved) < 0) {
                	heap[k] = heap[child];
                	k = child;
                }
                else {
                    break;
                }
            }
            else{
            	break;
            }
        }
        heap[k] = moved;

	}
	
	@Override
	public String toString(){
		StringBuffer sbuff = new StringBuffer();
		for (int i=0; i<size; ++i){
			sbuff.append(heap[i]).append("\t");
		}
		for (int i=size; i<heap.length; ++i){
			sbuff.append("null").append("\t");
		}
		return sbuff.toString();
	}
	
	private boolean isHeapOrdered(){
		for (int i=0; i<size; ++i){
			if ( (i+i+1 < size) && (comparator.compare(heap[i], heap[i+i+1]) > 0) ){
				return false;
			}
			if ( (i+i+2 < size) && (comparator.compare(heap[i], heap[i+i+2]) > 0) ){
				return false;
			}
		}
		return true;
	}
}
