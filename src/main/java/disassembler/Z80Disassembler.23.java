package disassembler;

import components.cartridge.Cartridge;
import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedList;
import system.RamRomMap;
import util.deque.IntDeque;
import util.map.HashMap;
import util.map.Map;

public class Z80Disassembler {
  protected static Z80Disassembler instance;
  protected static byte[] code;
  private static HashMap<Value> bank0;
  private static HashMap<Value> bank1;
  private static HashMap<Value> bank2;
  private static HashMap<Value> bank3;
  private static BitSet sramEnabled;
  private static HashMap<Value> sramBank;
  protected static boolean msx_2;
  private static Cartridge dummyCartridge;

  /**
   * Abstract machine state for one path: register values, bank selections, a modelled stack and
   * RAM/SRAM contents.
   */
  protected static class State {
   private int pc;
   
   private RegisterPair regPairPC;
   /**
    * Twelve registers form six pairs, but only eight have shadows, so only pairs 0-3 can be
    * swapped by exx and exAF.
    */
   private final Register[] regs=new Register[12],regsEx=new Register[8];
   private final RegisterPair[] regPairs=new RegisterPair[regs.length/2],regPairsEx=new RegisterPair[regsEx.length/2];
   
   private Value bank0,bank1,bank2,bank3;
   private boolean sramEnabled;
   private Value sramBank;
   
   /**
    * Each 16-bit stack word takes three entries: high byte, low byte, then the pair value on top.
    */
   private LinkedList<Value> stack=new LinkedList<>(),savedStack;
   
   private int spOffset,savedSpOffset;
   
   private final HashMapStack<Value> ram,sram;
   
   private int addressSavedStack;
   
   /**
    * With copyStack false the new state starts with an empty stack; savedStack and regPairPC are
    * never carried over.
    */
   public State(State state,boolean copyStack) {
    pc=state.pc;
    
    COPY_REGISTERS(state);
    
    bank0=state.bank0;
    bank1=state.bank1;
    bank2=state.bank2;
    bank3=state.bank3;
    sramEnabled=state.sramEnabled;
    sramBank=state.sramBank;

    if(copyStack)
     stack.addAll(state.stack);

    spOffset=state.spOffset;
    
    ram=new HashMapStack<>(state.ram);
    
    sram=new HashMapStack<>(state.sram);
   }
   
   public State(State state) {
    this(state,true);
   }
   
   public State() {
    for(int i=0;i<regs.length;i++) {
     regs[i]=new Register();
     
     // Pair 3 is built reversed: its low half is the odd register and its high half the even one,
     // unlike the other pairs.
     if((i&1)!=0) {      
      Register lo=i>>1==3?regs[i]:regs[i-1],
               hi=i>>1==3?regs[i-1]:regs[i];
 
      regPairs[i>>1]=new RegisterPair(lo,hi);
     }
    }
    
    for(int i=0;i<regsEx.length;i++) {
     regsEx[i]=new Register();
     
     if((i&1)!=0) {  
      Register lo=i>>1==3?regsEx[i]:regsEx[i-1],
               hi=i>>1==3?regsEx[i-1]:regsEx[i];
 
      regPairsEx[i>>1]=new RegisterPair(lo,hi);
     }
    }
    
    bank0=Value.ZERO;
    // Bank 1 starts as 1 only if the code is longer than one bank, and bank 2 as 2 only if it is
    // longer than two. With a bank size of 0x2000 and 0x5000 bytes of code, both start non-zero.
    bank1=code!=null && code.length>dummyCartridge.getBankSize()?Value.ONE:Value.ZERO;
    bank2=code!=null && code.length>(dummyCartridge.getBankSize()*2)?Value.TWO:Value.ZERO;
    bank3=Value.ZERO;
    
    sramBank=Value.ZERO;
    
    ram=new HashMapStack<>();
    
    sram=new HashMapStack<>();
   }

   public Value getBank0() {
    return bank0;
   }

   public void setBank0(Value bank0) {
    this.bank0=bank0;
   }

   public Value getBank1() {
    return bank1;
   }

   public void setBank1(Value bank1) {
    this.bank1=bank1;
   }

   public Value getBank2() {
    return bank2;
   }

   public void setBank2(Value bank2) {
    this.bank2=bank2;
   }

   public Value getBank3() {
    return bank3;
   }

   public void setBank3(Value bank3) {
    this.bank3=bank3;
   }

   public boolean isSRAMenabled() {
    return sramEnabled;
   }

   public void setSRAMenabled(boolean sramEnabled) {
    this.sramEnabled=sramEnabled;
   }

   public Value getSRAMbank() {
    return sramBank;
   }

   public void setSRAMbank(Value sramBank) {
    this.sramBank=sramBank;
   }

   private final void COPY_REGISTERS(State state) {
    for(int i=0;i<state.regs.length;i++) {  
     regs[i]=new Register(state.regs[i]);
     
     if((i&1)!=0) {
      Register lo=i>>1==3?regs[i]:regs[i-1],
               hi=i>>1==3?regs[i-1]:regs[i];
      
      regPairs[i>>1]=new RegisterPair(lo,hi,state.regPairs[i>>1].value);
     }
    }
    
    // register 6 is not carried over, it becomes an unknown byte
    regs[6].setValue(Value.newUnknownValue(0xff));
    
    for(int i=0;i<state.regsEx.length;i++) {  
     regsEx[i]=new Register(state.regsEx[i]);
     
     if((i&1)!=0) {
      Register lo=i>>1==3?regsEx[i]:regsEx[i-1],
               hi=i>>1==3?regsEx[i-1]:regsEx[i];
      
      regPairsEx[i>>1]=new RegisterPair(lo,hi,state.regPairsEx[i>>1].value);
     }
    }
    
    // The same happens to register 6 of the shadow set.
    regsEx[6].setValue(Value.newUnknownValue(0xff));
   }
   
   public void exx() {
    for(int i=0;i<3;i++)
     regPairs[i].ex(regPairsEx[i]);
   }
   
   public void exAF() {
    regPairs[3].ex(regPairsEx[3]);
   }
   
   public void exStackTopHL(int regHL) {
    Value value0,value1,value2;
    
    // Entries come in triples, so a non-empty stack holds a whole word here. When it is empty, the
    // old top has no pair value (null) and unknown bytes.
    if(!stack.isEmpty()) {
     value0=stack.pop();
     value1=stack.pop();
     value2=stack.pop();
    }
    else {
     value0=null;
     value1=Value.newUnknownValue(0xff);
     value2=Value.newUnknownValue(0xff);
    }

    // Push in the same hi, lo, pair order as pushPC so popPC and addToSP stay aligned.
    stack.push(regPairs[regHL].hi.getValue());
    stack.push(regPairs[regHL].lo.getValue());
    stack.push(regPairs[regHL].value);

    regPairs[regHL].value=value0;    
    regPairs[regHL].lo.setValue(value1);
    regPairs[regHL].hi.setValue(value2);
   }
   
   public final int getPC() {
    return pc;
   }

   public void setPC(int pc) {
    // Only values of 0x10000 and above are rejected, so addToPC past 0xFFFF throws instead of
    // wrapping.
    if(pc>=0x10000)
     throw new IllegalArgumentException("PC is only 16 bit wide. "+Integer.toHexString(pc)+" doesn't fit into it.");

    this.pc=pc;
   }
   
   public int getSpOffset() {
    return spOffset;
   }

   public void setSpOffset(int spOffset) {
    this.spOffset=spOffset;
   }

   public final int getAddress(RamRomMap slotAndSegmentRegister) {
    return RESOLVE_ADDRESS(getPC(),slotAndSegmentRegister,this);
   }

   public final int getSlot() {
    // On MSX2, addresses from 0x4000 up are looked up 0x4000 lower: 0x4100 is looked up as 0x0100.
    return msx_2 && getPC()>=0x4000?getRomBank(getPC()-0x4000):getRomBank(getPC());
   }

   public void pushPC() {
    if(regPairPC==null)
     regPairPC=new RegisterPair(new Register(),new Register());
     
    regPairPC.ld(pc,pc-1,false);

    stack.push(regPairPC.hi.value);
    stack.push(regPairPC.lo.value);
    stack.push(regPairPC.value);
    
    spOffset-=2;
   }
   
   public Register[] getRegs() {
    return regs; 
   }

   public RegisterPair[] getRegPairs() {
    return regPairs; 
   }

   public LinkedList<Value> getStack() {
    return stack;
   }
   
   public void addToSP(int offset) {
    // Popping stops at an empty stack, and the method then returns without touching spOffset.
    while(offset>0) {
     if(stack.isEmpty())
      return;
     
     offset-=2;
     
     stack.pop();
     stack.pop();
     stack.pop();
    }
    
    while(offset<0) {
     stack.push(Value.newUnknownValue(0xff));
     stack.push(Value.newUnknownValue(0xff));
     stack.push(null);
     
     offset+=2;
    }
    
    spOffset+=offset;
   }
   
   public void saveSP(int addressSavedStack) {
    // Only the first call records a stack; later calls are ignored until ldSP has restored it.
    if(savedStack==null) {
     savedStack=stack;
     
     this.addressSavedStack=addressSavedStack;
     
     savedSpOffset=spOffset;
    }
   }
   
   public void ldSP(RegisterPair hl) {
    // The saved stack comes back only if HL's source is the single address passed to saveSP.
    // Otherwise SP is unknown, so a fresh empty stack is used and spOffset is kept.
    if(savedStack!=null && stack!=savedStack && hl.getSource()!=null && hl.getSource().isUnique() && hl.getSource().getMin()==addressSavedStack) {
     stack=savedStack;
     
     spOffset=savedSpOffset;
     
     savedStack=null;
    }
    else
     stack=new LinkedList<>();
   }
   
   /**
    * Widens each register to the min..max over all states and merges RAM and SRAM. Register pairs,
    * banks and the stack are left as they are. An empty collection does nothing.
    */
   public void union(Collection<State> states) {
    if(states.isEmpty())
     return;
    
    for(int i=0;i<regs.length;i++) {
     int min=regs[i].getValue().min,
         max=regs[i].getValue().max;
     
     for(State state:states) {
      if(state.regs[i].getValue().min<min)
       min=state.regs[i].getValue().min;
      
      if(state.regs[i].getValue().max>max)
       max=state.regs[i].getValue().max;
     }

     regs[i].setValue(regs[i].getValue().newValue(min,max));
    }

    for(State state:states) {    
     unionRAM(state);
     unionSRAM(state);
    }
   }
   
   public void union(State state) {
    for(int i=0;i<regs.length;i++) {
     int min=regs[i].getValue().min,
         max=regs[i].getValue().max;
     
     if(state.regs[i].getValue().min<min)
      min=state.regs[i].getValue().min;
      
     if(state.regs[i].getValue().max>max)
      max=state.regs[i].getValue().max;
     
     regs[i].setValue(regs[i].getValue().newValue(min,max));
    }
    
    unionRAM(state);
    unionSRAM(state);
   }
    
   private void unionRAM(State state) {
    // Only the other state's top layer is read. Addresses missing there keep this state's value;
    // addresses missing here take the other's value.
    for(Map.Entry<Value> entry:state.ram.topEntrySet()) {      
     Value value=ram.get(entry.getKey());
     
     if(value==null)
      value=entry.getValue();
     else
      value=value.newValue(Math.min(value.getMin(),entry.getValue().getMin()),Math.max(value.getMax(),entry.getValue().getMax()));
     
     ram.put(entry.getKey(),value);
    }
   }
   
   private void unionSRAM(State state) {
    for(Map.Entry<Value> entry:state.sram.topEntrySet()) {      
     Value value=sram.get(entry.getKey());
     
     if(value==null)
      value=entry.getValue();
     else
      value=value.newValue(Math.min(value.getMin(),entry.getValue().getMin()),Math.max(value.getMax(),entry.getValue().getMax()));
     
     sram.put(entry.getKey(),value);
    }
   }
   
   public Value getSRAMvalue(int address) {
    // Only the lower bound of sramBank picks the bank, even when the bank is not a single value.
    Value value=sram.get(instance.mapSRAMaddress(address,sramBank.getMin()));
    
    if(value==null)
     value=Value.newUnknownValue(0xff);
    
    return value;
   }
   
   public void setSRAMvalue(int address,Value value) {
    sram.put(instance.mapSRAMaddress(address,sramBank.getMin()),value);
   }
   
   public Value getRAMvalue(int address) {
    Value value=ram.get(instance.mapRAMaddress(address));
    
    if(value==null)
     value=Value.newUnknownValue(0xff);
    
    return value;
   }
   
   public void setRAMvalue(int address,Value value) {   
    ram.put(instance.mapRAMaddress(address),value);
   }
   
   public void djnz() {
    Value b=regs[0].value;
    
    // After a taken djnz, B is at least 1: B in 0..5 becomes 1..5, and B exactly 0 becomes 1..1.
    regs[0].value=b.newValue(1,Math.max(1,b.max));
   }
   
   public int popPC() {
    if(stack.isEmpty())
     return -1;
    
    // Discard the pair value; the two bytes beneath it give the address.
    stack.pop();
    
    Value valueLo=stack.pop(),
          valueHi=stack.pop();
    
    spOffset+=2;
    
    // Returns -1 unless both bytes are single values. Low 0x34 and high 0x12 give 0x1234.
    if(valueLo.isUnique() && valueHi.isUnique())
     return (valueHi.getMin()<<8)|valueLo.getMin();
    
    return -1;
   }
   
   public void addToPC(int offset) {
    setPC(pc+offset);
   }
  }
  
 /**
  * A jump table covering start..end with two bytes per entry.
  */
 static final class Table implements Comparable<Table> {
  final int start,end;
  final Address source,indexedBy;
  final State state;
  final HashMap<IntDeque> visitedAddresses;
  final boolean fixedStart;
  
  private Table(int start,int end,Address source,Address indexedBy,State state,HashMap<IntDeque> visitedAddresses,boolean fixedStart) {
   if(source==null)
    throw new IllegalArgumentException("source must not be null");
   
   if(state==null)
    throw new IllegalArgumentException("state must not be null");
   
   this.start=start;
   this.end=end;
   this.source=source;
   this.indexedBy=indexedBy;
   this.state=unmodifiableState(state);
   this.visitedAddresses=visitedAddresses;
   this.fixedStart=fixedStart;
  }
  
  public Table(int start,int end,Address source,Address indexedBy,State state) {
   this(start,end,source,indexedBy,state,new HashMap<IntDeque>(),false);
  }
  
  public Table(Table table,int start,int end,boolean fixedStart) {
   this(start,end,table.source,table.indexedBy,table.state,new HashMap<IntDeque>(),fixedStart);
      
   // Changing the start of a fixed-start table is allowed only if the copy stays fixed.
   if(!fixedStart && table.fixedStart && start!=table.start)
    throw new IllegalArgumentException();
  }
  
  public Table(Table table,int start,int end) {
   this(table,start,end,table.fixedStart);
  }
  
  /**
   * The copy gets a fresh visitedAddresses map and fixedStart false.
   */
  public Table(Table table,State state) {
   this(table.start,table.end,table.source,table.indexedBy,state);
  }

  @Override
  public int compareTo(Table o) {
   // Orders by size first, then by start. This agrees with equals, which compares only start and
   // end, so source and state do not count.
   return end-start-(o.end-o.start) == 0 ? start-o.start : end-start-(o.end-o.start);
  }

  @Override
  public int hashCode() {
   final int prime = 31;
   
   int result=1;
   
   result=prime*result+end;
   result=prime*result+start;
   
   return result;
  }

  @Override
  public boolean equals(Object obj) {
   if(this==obj)
    return true;
   
   if(obj==null)
    return false;
   
   if(!(obj instanceof Table))
    return false;
   
   Table other=(Table)obj;
   
   return end==other.end && start==other.start;
  }

  @Override
  public String toString() {
   return "$"+Integer.toHexString(start).toUpperCase()+" ("+(end-start)/2+" entries, indexed by "+(indexedBy!=null && indexedBy.isRamAddress() ? String.format("$%04X",indexedBy.getMin()) : "unknown")+")";
  }
 }
 
  /**
   * The state kept by a Table; the mutators overridden below throw.
   */
  protected static final class UnmodifiableState extends State {
   public UnmodifiableState(State state) {
    super(state);
   }

   @Override
   public void setBank0(Value bank0) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void setBank1(Value bank1) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void setBank2(Value bank2) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void setBank3(Value bank3) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void setSRAMenabled(boolean sramEnabled) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void exx() {
    throw new UnsupportedOperationException();
   }

   @Override
   public void exAF() {
    throw new UnsupportedOperationException();
   }
   
   @Override
   public void exStackTopHL(int regHL) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void setPC(int pc) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void pushPC() {
    throw new UnsupportedOperationException();
   }

   @Override
   public void addToPC(int offset) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void addToSP(int offset) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void saveSP(int addressSavedStack) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void ldSP(RegisterPair hl) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void union(Collection<State> states) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void union(State state) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void setRAMvalue(int address,Value value) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void djnz() {
    throw new UnsupportedOperationException();
   }

   @Override
   public int popPC() {
    throw new UnsupportedOperationException();
   }
  }
}
