package at.lcm.x2c.gui.scope;

/**
 * This enum contains the different source options that the user
 * can select when sampling a Channel.
 */
public enum SourceType{
	BLOCKPORT("Block"),
	ADDRESS("Address"),
	IOPORT("I/O Port"),
	VARNAME("Variable");
	
	private String mName;
	
	SourceType(String name){
		mName = name;
	}
	
	@Override 
	public String toString(){
		return mName;
	}
	
	/**
	 * Matches the display name, not the constant name: "Block" gives BLOCKPORT, but "BLOCKPORT"
	 * throws.
	 */
	public static SourceType fromString(String name) throws Exception{
		for(SourceType curType : SourceType.values()){
			if(name.equals(curType.toString()))
				return curType;
		}
		throw new IllegalStateException("Invalid SourceType: " + name);
	}
	
	
}
