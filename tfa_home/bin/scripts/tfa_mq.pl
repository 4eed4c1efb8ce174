#!/usr/bin/perl
# Stands in for the message lookup that ReceiverWebService runs (opt=mdata&rtype=oerr):
#   tfa_mq.pl oerr -tfahome <tfaHome> -t <type> -n <number>
# prints the entry of error <number> of facility <type> (ORA, ...) from the message file
# <tfaHome>/resources/<type in lower case>us.msg: its line "NNNNN, 00000, "text"" and the
# "// *Cause:" / "// *Action:" lines under it. The home ships resources/oraus.msg with the codes
# that resources/searchStrings.xml looks for.
use strict;
use warnings;

my ($cmd, %opt) = (shift @ARGV // "", @ARGV);
die "tfa_mq.pl: $cmd is not supported here\n" unless $cmd eq "oerr";
my ($type, $number) = (lc($opt{"-t"} // ""), $opt{"-n"} // "");
my $file = "$opt{'-tfahome'}/resources/${type}us.msg";
open(my $fh, "<", $file) or die "tfa_mq.pl: no messages for $type ($file)\n";
my $found = 0;
while (my $line = <$fh>) {
    if ($line =~ /^(\d+),/) {
        $found = ($1 == $number && $number =~ /^\d+$/);
    }
    print $line if $found;
}
close $fh;
