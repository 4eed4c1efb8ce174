#!/usr/bin/perl
# Stands in for the log merger that ReceiverWebService runs (opt=file with several files):
#   tfa_merge_logs.pl -f <file> <file> ... [-tfabase <dir> -site -hash <hash>]
# prints the lines of the files merged by time, each as "<line> [<file>] " (the servlet takes the
# file name from between the last '[' and the last two characters). A line's time is its
# "YYYY-MM-DD HH:MM:SS" (or with a T) or "Www Mmm DD HH:MM:SS YYYY" stamp; a line without one
# keeps the time of the line before it, so it stays with that line. -tfabase, -site and -hash are
# accepted and not used here.
use strict;
use warnings;

my @files;
while (my $arg = shift @ARGV) {
    if ($arg eq "-f") {
        push @files, shift @ARGV while @ARGV && $ARGV[0] !~ /^-/;
    } elsif ($arg eq "-tfabase" || $arg eq "-hash") {
        shift @ARGV;
    }
}
my %mon; @mon{qw(Jan Feb Mar Apr May Jun Jul Aug Sep Oct Nov Dec)} = (1 .. 12);
my @lines;
for my $i (0 .. $#files) {
    open(my $fh, "<", $files[$i]) or die "tfa_merge_logs.pl: $files[$i]: $!\n";
    my $time = "";
    while (my $line = <$fh>) {
        chomp $line;
        if ($line =~ /(\d{4})-(\d\d)-(\d\d)[ T](\d\d):(\d\d):(\d\d)/) {
            $time = "$1$2$3$4$5$6";
        } elsif ($line =~ /\w{3} (\w{3}) +(\d+) (\d\d):(\d\d):(\d\d) (\d{4})/ && $mon{$1}) {
            $time = sprintf("%04d%02d%02d%s%s%s", $6, $mon{$1}, $2, $3, $4, $5);
        }
        push @lines, [$time, $i, scalar @lines, "$line [$files[$i]] "];
    }
    close $fh;
}
print "$_->[3]\n" for sort { $a->[0] cmp $b->[0] || $a->[1] <=> $b->[1] || $a->[2] <=> $b->[2] } @lines;
