package com.fenlerel.tdict.base;

/**
 * Talking dictionary support. Only the state type that the audio callbacks name is here.
 */
public class MSTalkingDictionaryManager
{
	public enum EWordState
	{
	}
}
