/*
 * Benchmark kinds with integer codes; BenchmarkDefinition stores the code, compared through
 * getValue.
 */
package neon.core.entity.benchmark;

public enum BenchmarkType
{
	
	Linear(1),
	Spot(2);
	
	private int _value;
		
	BenchmarkType(int value)
    {
        _value = value;        
    }
	
	public int getValue()
	{
		return _value;
	}
}
